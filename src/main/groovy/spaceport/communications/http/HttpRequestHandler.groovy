/*
 * Hands every HTTP request that no socket or static context took to the alert system as
 * "on <target> hit". The client is found by its "spaceport-uuid" cookie, which is set when
 * missing. A request that no alert answered gets a 404.
 */
package spaceport.communications.http

import groovy.json.JsonSlurper

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.handler.AbstractHandler

import spaceport.computer.Alerts
import spaceport.computer.alerts.results.HttpResult
import spaceport.personnel.Client

class HttpRequestHandler extends AbstractHandler {

    @Override
    void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
        baseRequest.setHandled(true)
        def context = new HttpContext(request: baseRequest, response: response, target: target,
                method: request.method, time: System.currentTimeMillis())
        request.cookies?.each { context.cookies[it.name] = it.value }
        request.headerNames.each { context.headers[it as String] = request.getHeader(it as String) }
        request.parameterMap.each { k, v -> context.data[k] = v.length == 1 ? v[0] : v.toList() }
        if (request.contentType?.startsWith('application/json')) {
            def body = request.reader.text
            if (body.trim()) {
                def json = new JsonSlurper().parseText(body)
                if (json instanceof Map) context.data.putAll(json) else context.data.body = json
            }
        }

        def uuid = context.cookies['spaceport-uuid']
        if (!uuid) {
            uuid = UUID.randomUUID().toString()
            new HttpResult(context).addResponseCookie('spaceport-uuid', uuid)
        }
        context.client = Client.forCookie(uuid)
        context.dock = context.client.getDock(uuid)

        def result = Alerts.invoke('on ' + target + ' hit', context)
        if (!result.called && !response.committed) response.sendError(404)
    }
}
