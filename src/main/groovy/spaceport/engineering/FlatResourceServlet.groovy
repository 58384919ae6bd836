/*
 * Serves static files through Jetty's DefaultServlet and writes the errors it sees as short
 * plain-text bodies. GET and HEAD both go through handle. In flat mode, handle first answers
 * nested paths with a 404. Otherwise it runs the parent servlet against a response wrapper. The
 * wrapper turns sendError calls into plain text, while handle covers thrown exceptions and error
 * statuses set without sendError. getResource applies the same path rules when the parent looks a
 * file up.
 */
package spaceport.engineering

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.HttpServletResponseWrapper
import org.eclipse.jetty.servlet.DefaultServlet
import org.eclipse.jetty.util.resource.Resource

import spaceport.Spaceport

/**
 * Serves static files. All error responses (including Jetty's
 * internal handler errors) are plain text.
 *
 * Two modes:
 *
 *   new FlatResourceServlet()
 *     Only filename requests at the root are served.
 *     e.g. /app.js, /style.css, /README  → serve if file exists
 *          /forms/, /a/b                 → 404 (no fallthrough)
 *          /                             → 404, unless Spaceport.store._debug is set
 *
 *   new FlatResourceServlet(true)
 *     Allows nested path depth (e.g. /js/app.js); every path is
 *     handed to DefaultServlet unchanged.
 */
class FlatResourceServlet extends DefaultServlet {

    /**
     * Set once at construction. False means flat mode, where getResource and isForbidden refuse
     * any path holding a slash after the leading one.
     */
    boolean allowSubdirs

    FlatResourceServlet(boolean allowSubdirs = false) {
        this.allowSubdirs = allowSubdirs
    }

    @Override
    Resource getResource(String pathInContext) {
        if (pathInContext == null) return null

        // Strip leading slash
        String normalized = pathInContext.startsWith('/') ? pathInContext.substring(1) : pathInContext

        if (!allowSubdirs) {
            // No subdirectories allowed — path must be a filename only
            if (normalized.contains('/')) {
                // A null resource means nothing is served for this path. For example, '/a/b'
                // normalizes to 'a/b' and is refused here.
                return null
            }
            // The root is only reachable in debug mode
            if ((pathInContext == '/' || pathInContext == '') && Spaceport.store._debug) {
                // This root check must come before the trailing-slash check below, since '/' also
                // ends with a slash and would otherwise be refused even in debug mode.
                return super.getResource(pathInContext)
            }
            if (pathInContext.endsWith('/')) {
                return null
            }
        }

        return super.getResource(pathInContext)
    }

    /**
     * Check if a request path should be forbidden (directory listing or
     * nested path in flat mode). Used by the pre-check in handle.
     */
    private boolean isForbidden(String path) {
        String normalized = path.startsWith('/') ? path.substring(1) : path
        if (!allowSubdirs) {
            // Flat mode: no subdirectories at all
            if (normalized.contains('/')) return true
            // With debug on, the root passes. Without it, '/' still returns false here, and the
            // 404 comes from getResource returning null instead.
            if ((path == '/' || path == '') && Spaceport.store._debug) return false
            if (path.endsWith('/') && path != '/' && path != '') return true
        }
        return false
    }

    // Map common error status codes to their standard messages
    private static String statusMessage(int code) {
        // Codes not listed, such as 418, fall to the generic 'Error'.
        switch (code) {
            case 400: return 'Bad Request'
            case 401: return 'Unauthorized'
            case 403: return 'Forbidden'
            case 404: return 'Not Found'
            case 405: return 'Method Not Allowed'
            case 408: return 'Request Timeout'
            case 409: return 'Conflict'
            case 410: return 'Gone'
            case 413: return 'Payload Too Large'
            case 414: return 'URI Too Long'
            case 415: return 'Unsupported Media Type'
            case 429: return 'Too Many Requests'
            case 500: return 'Internal Server Error'
            case 501: return 'Not Implemented'
            case 502: return 'Bad Gateway'
            case 503: return 'Service Unavailable'
            case 504: return 'Gateway Timeout'
            default:  return 'Error'
        }
    }

    // Write a plain text error directly to the raw response.
    // Bypasses Jetty's ServletHandler error dispatch entirely.
    private void writePlain(HttpServletResponse response, int code, String message) throws IOException {
        // Once the response is committed, its status and headers can no longer be replaced, so no
        // message is written.
        if (!response.isCommitted()) {
            // resetBuffer drops any partial body the parent wrote but keeps the headers, so the
            // body becomes just, for example, '404 Not Found'.
            response.resetBuffer()
            response.setStatus(code)
            response.setContentType('text/plain')
            response.getWriter().write(code + ' ' + message)
        }
    }

    // Intercepts all error paths — both explicit sendError calls and
    // exceptions thrown by DefaultServlet — so the response is always plain text.
    private void handle(HttpServletRequest request, HttpServletResponse response, boolean head) throws IOException {
        // Falls back from pathInfo to servletPath and then to '/', so isForbidden never receives
        // null.
        String path = request.getPathInfo()
        if (path == null) {
            path = request.getServletPath()
        }
        if (path == null) {
            path = '/'
        }
        if (isForbidden(path)) {
            writePlain(response, HttpServletResponse.SC_NOT_FOUND, statusMessage(HttpServletResponse.SC_NOT_FOUND))
            return
        }

        // The wrapper captures the parent's sendError calls, while the raw response stays
        // available for writePlain.
        def wrapper = new PlainErrorWrapper(response)
        try {
            if (head)
                super.doHead(request, wrapper)
            else
                super.doGet(request, wrapper)
        } catch (Exception e) {
            // Any exception from the parent becomes a plain 404 unless a sendError already wrote a
            // body. The exception is swallowed, not rethrown.
            if (!wrapper.errorHandled) {
                writePlain(response, HttpServletResponse.SC_NOT_FOUND, statusMessage(HttpServletResponse.SC_NOT_FOUND))
            }
            return
        }

        // If super set an error status without calling sendError, rewrite it as plain text
        if (wrapper.getStatus() >= 400 && !wrapper.errorHandled) {
            // getStatus reads through the wrapper to the real response, which catches codes the
            // parent set with setStatus. For example, a status of 416 set this way becomes '416
            // Error'.
            writePlain(response, wrapper.getStatus(), statusMessage(wrapper.getStatus()))
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // GET and HEAD share one path, so both get the same forbidden check and error rewriting.
        // Only the parent method called differs.
        handle(request, response, false)
    }

    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response, true)
    }

    /**
     * Inner, non-static class, so it can call the outer writePlain and statusMessage.
     */
    private class PlainErrorWrapper extends HttpServletResponseWrapper {
        boolean errorHandled = false

        PlainErrorWrapper(HttpServletResponse resp) {
            super(resp)
        }

        /**
         * Never calls the wrapped sendError, so the container's error dispatch is not started. The
         * flag keeps the first error and ignores later ones.
         */
        @Override void sendError(int sc) throws IOException {
            if (!errorHandled) {
                writePlain((HttpServletResponse) this.getResponse(), sc, statusMessage(sc))
                errorHandled = true
            }
        }

        @Override void sendError(int sc, String msg) throws IOException {
            if (!errorHandled) {
                // Groovy's elvis operator treats a null or empty message as false, so either one
                // falls back to the standard text.
                writePlain((HttpServletResponse) this.getResponse(), sc, msg ?: statusMessage(sc))
                errorHandled = true
            }
        }
    }
}
