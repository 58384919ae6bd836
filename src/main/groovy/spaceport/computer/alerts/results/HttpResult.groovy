/*
 * Wraps an HTTP context so alert handlers can shape the servlet response: status, content type,
 * headers, cookies, redirects and body. Setters return this so calls chain, while the
 * writeToClient overloads print text or JSON through the response writer, or file bytes through
 * the output stream. The cookie helpers also update the context's cookie map so the rest of the
 * request sees each change at once. authorize and ensure hand the result to a closure supplied by
 * the caller.
 */
package spaceport.computer.alerts.results

import groovy.json.JsonBuilder

import java.nio.file.Files

import javax.servlet.http.Cookie

import org.eclipse.jetty.server.Request

import spaceport.Spaceport
import spaceport.communications.http.HttpContext
import spaceport.personnel.Client

class HttpResult extends Result {
    /**
     * Redeclared with the HTTP type so the helpers reach the response without casts; the
     * constructor fills both this field and the base one, and fails on a context of another type.
     */
    HttpContext context

    HttpResult(Object context) {
        super(context)
        this.context = (HttpContext) context
    }

    /**
     * Returns the closure's answer about this result, whereas ensure runs its closure and discards
     * the return.
     */
    boolean authorize(Closure plug) {
        return plug(this)
    }

    void ensure(Closure plug) {
        plug(this)
    }

    Client getClient() {
        context.client
    }

    HttpResult setContentType(String contentType) {
        context.response.setContentType(contentType)
        return this
    }

    HttpResult setStatus(Integer status) {
        context.response.setStatus(status)
        return this
    }

    /**
     * String and unmatched types append a header, while Boolean, Date, Long and Integer replace
     * any existing one; a Long is read as epoch milliseconds, so 5L becomes a date header while 5
     * becomes an int header.
     */
    HttpResult addResponseHeader(String name, def value) {
        if (value instanceof String) {
            context.response.addHeader(name, value)
        } else if (value instanceof Boolean) {
            context.response.setHeader(name, value.toString())
        } else if (value instanceof Date) {
            context.response.setDateHeader(name, value.time)
        } else if (value instanceof Long) {
            context.response.setDateHeader(name, value)
        } else if (value instanceof Integer) {
            context.response.setIntHeader(name, value)
        } else {
            context.response.addHeader(name, value.toString())
        }
        return this
    }

    HttpResult setResponseHeader(String name, def value) {
        if (value instanceof String) {
            context.response.setHeader(name, value)
        } else if (value instanceof Boolean) {
            context.response.setHeader(name, value.toString())
        } else if (value instanceof Date) {
            context.response.setDateHeader(name, value.time)
        } else if (value instanceof Long) {
            context.response.setDateHeader(name, value)
        } else if (value instanceof Integer) {
            context.response.setIntHeader(name, value)
        } else {
            context.response.setHeader(name, value.toString())
        }
        return this
    }

    HttpResult addResponseCookie(String name, String value) {
        def cookie = new Cookie(name, value)
        cookie.setPath('/')
        // The cookie lasts 86400 * 7 = 604800 seconds, one week, and covers every path on the
        // site; the map write lets later code in this request read the new value.
        cookie.setMaxAge(86400 * 7)
        context.response.addCookie(cookie)
        context.cookies[name] = value
        return this
    }

    HttpResult addSecureResponseCookie(String name, String value) {
        def cookie = new Cookie(name, value)
        cookie.setPath('/')
        cookie.setMaxAge(86400 * 7)
        // The Secure flag is left off in debug mode so the cookie still travels over plain HTTP;
        // HttpOnly is set either way.
        if (!Spaceport.inDebugMode) {
            cookie.setSecure(true)
        }
        cookie.setHttpOnly(true)
        context.response.addCookie(cookie)
        context.cookies[name] = value
        return this
    }

    HttpResult addResponseCookie(Cookie cookie) {
        context.response.addCookie(cookie)
        context.cookies[cookie.name] = cookie.value
        return this
    }

    HttpResult removeResponseCookie(String name) {
        def cookie = new Cookie(name, '')
        cookie.setPath('/')
        // A max age of 0 with path '/' makes the browser drop a cookie that the helpers above set.
        cookie.setMaxAge(0)
        context.response.addCookie(cookie)
        context.cookies.remove(name)
        return this
    }

    void setRedirectUrl(String url) {
        context.response.sendRedirect(url)
    }

    void writeToClient(String string) {
        context.response.getWriter().print(string)
    }

    void writeToClient(String string, Integer status) {
        // The status is set first because it can't change once the body starts being committed.
        setStatus(status)
        context.response.getWriter().print(string)
    }

    void writeToClient(Map map) {
        // Set before getWriter so that the writer encodes in UTF-8.
        setContentType('application/json;charset=UTF-8')
        context.response.getWriter().print(new JsonBuilder(map).toString())
    }

    void writeToClient(List list) {
        setContentType('application/json;charset=UTF-8')
        context.response.getWriter().print(new JsonBuilder(list).toString())
    }

    void writeToClient(File file) {
        def contentType = Files.probeContentType(file.toPath())
        // probeContentType may return null, which leaves any earlier content type in place; the
        // whole file is read into memory before it is written.
        if (contentType) {
            setContentType(contentType)
        }
        context.response.getOutputStream().write(file.bytes)
    }

    void writeToClient(File file, String contentType) {
        context.response.setContentType(contentType)
        context.response.getOutputStream().write(file.bytes)
    }

    HttpResult markAsAttachment(String fileName) {
        context.response.setHeader('Content-Disposition', 'attachment; filename="' + fileName + '"')
        return this
    }

    // Checks whether the connection behind this request is still open.
    // Assumes the client is connected whenever the state can't be determined.
    boolean isClientStillConnected() {
        def req = context?.request
        if (req == null) return true
        try {
            if (req instanceof Request) {
                def channel = req.getHttpChannel()
                def endPoint = channel?.getEndPoint()
                if (endPoint != null) return endPoint.isOpen()
            }
        } catch (Throwable ignored) {}
        return true
    }
}
