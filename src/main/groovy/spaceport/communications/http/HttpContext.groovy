/*
 * Carries one HTTP request to its alerts: the Jetty request and response, the target path and
 * method, cookies and headers, the merged query, form and JSON body data, and the client with its
 * dock. Alerts build an HttpResult from it.
 */
package spaceport.communications.http

import javax.servlet.http.HttpServletResponse

import org.eclipse.jetty.server.Request

import spaceport.computer.alerts.results.HttpResult
import spaceport.computer.memory.virtual.Cargo
import spaceport.personnel.Client

class HttpContext {
    Request request
    HttpServletResponse response
    String target
    String method
    Long time
    Map<String, String> cookies = [:]
    Map<String, String> headers = [:]
    Map data = [:]
    Client client
    Cargo dock
    Class resultType = HttpResult
}
