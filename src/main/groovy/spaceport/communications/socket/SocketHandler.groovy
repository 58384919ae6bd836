/*
 * Bridges Jetty WebSocket events into the application's alert system. On connect it copies the
 * upgrade request's cookies and headers, links the socket to a Client found by the
 * "spaceport-uuid" cookie, and fires 'on socket connect', closing the session if a listener
 * cancels. Each text message is parsed as JSON on its own thread and passed first to 'on socket
 * data', then, unless cancelled, to an alert named after its handler-id. Close and error events
 * detach the handler from its client.
 */
package spaceport.communications.socket

import groovy.json.JsonSlurper

import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.WebSocketAdapter

import spaceport.bridge.Command
import spaceport.computer.Alerts
import spaceport.computer.alerts.results.Result
import spaceport.computer.alerts.results.SocketResult
import spaceport.computer.memory.virtual.Cargo
import spaceport.personnel.Client

class SocketHandler extends WebSocketAdapter {
    Cargo dock
    final Map<String, String> cookies = [:]
    final Map<String, List<String>> headers = [:]
    Client client

    @Override
    void onWebSocketConnect(Session sess) {
        super.onWebSocketConnect(sess)

        Command.debug("New socket.")

        // Cookies and headers are captured once here and the same maps are reused by every later
        // context; a repeated cookie name keeps the last value.
        session.getUpgradeRequest().getCookies()?.each { cookies[it.getName()] = it.getValue() }
        session.getUpgradeRequest().getHeaders()?.each { headers[it.getKey()] = it.getValue() }

        if (cookies.containsKey("spaceport-uuid")) {
            client = Client.getClientByCookie(cookies["spaceport-uuid"])

            if (client != null) {
                client.attachSocketHandler(this)
                // The dock is set only when a client matched, so sockets without a known cookie
                // pass a null dock to every alert.
                dock = client?.getDock(cookies["spaceport-uuid"])
                
                Command.debug("Socket attached to client: ${client.userID}")
            }
        }

        try {
            def context = new SocketLifecycleContext(
                handler: this,
                time: System.currentTimeMillis(),
                session: sess,
                dock: this.dock,
                request: session.getUpgradeRequest(),
                cookies: cookies,
                headers: headers,
                client: client
            )

            Result check = Alerts.invoke('on socket connect', context)
            // Cancelling closes the session, but the client attachment made above is not undone in
            // this branch.
            if (check.cancelled) {
                sess.close()
                Command.debug("Socket cancelled.")
            }
        }
        catch (Exception e) {
            Command.debug("Error on socket connect.")
            e.printStackTrace()
        }
    }

    @Override
    void onWebSocketText(String message) {
        // Each message is handled on its own thread
        (new Thread ({
            if (!message || message.trim().isEmpty())
                return

            // Text that is not valid JSON throws inside this thread, so that message reaches no
            // alert.
            def json = new JsonSlurper().parseText(message)
            if (json["handler-id"] == null)
                return
            // Ignore keep-alive replies
            else if (json["handler-id"] == "launchpad-socket" && json["action"] == "pong")
                return 

            def context = new SocketContext(
                handler: this,
                session: this.session,
                time: System.currentTimeMillis(),
                data: json,
                handlerId: json["handler-id"],
                dock: this.dock,
                cookies: this.cookies,
                headers: this.headers,
                client: this.client,
                resultType: SocketResult
            )

            Result check = Alerts.invoke('on socket data', context)
            // For example, a handler-id of "chat" reaches 'on socket chat' only when no 'on socket
            // data' listener cancelled.
            return check.cancelled ? null : Alerts.invoke("on socket " + json["handler-id"], context)
        })).start()
    }

    @Override
    void onWebSocketClose(int statusCode, String reason) {
        // Unlike the connect context, this one carries no client, so close listeners see a null
        // client field.
        def context = new SocketLifecycleContext(
            handler: this,
            time: System.currentTimeMillis(),
            dock: this.dock,
            request: session?.getUpgradeRequest(),
            session: session,
            cookies: cookies,
            headers: headers
        )
        // The parent clears the session, so it runs after the context has taken it
        super.onWebSocketClose(statusCode, reason)
        Alerts.invoke('on socket closed', context)
        client?.removeSocketHandler(this)

        if (client)
            Command.debug("Socket closed, removing from Client: ${client?.userID}")
        else
            Command.debug("Socket closed.")

        if (reason)
            Command.debug("Reason: ${reason}")
    }

    @Override
    void onWebSocketError(Throwable cause) {
        super.onWebSocketError(cause)
        // An error fires no 'on socket closed' alert here; it only detaches the handler from its
        // client.
        client?.removeSocketHandler(this)
    }
}
