/*
 * Wraps a WebSocket context so alert handlers can find the connection's client, send text or
 * pretty-printed JSON without waiting for delivery, and close the session.
 */
package spaceport.computer.alerts.results

import groovy.json.JsonBuilder

import org.eclipse.jetty.websocket.api.StatusCode

import spaceport.communications.socket.SocketContext
import spaceport.communications.socket.SocketHandler
import spaceport.personnel.Client

class SocketResult extends Result {
    SocketContext context

    SocketResult(Object context) {
        super(context)
        this.context = (SocketContext) context
    }

    SocketHandler getHandler() {
        context.handler
    }

    Client getClient() {
        Client.getClientByHandler(handler)
    }

    void writeToRemote(String string) {
        // The future returned by the send is not kept, so failures go unseen here.
        getHandler().remote.sendStringByFuture(string)
    }

    void writeToRemote(Map map) {
        getHandler().remote.sendStringByFuture(new JsonBuilder(map).toPrettyString())
    }

    void close() {
        getHandler().getSession().close()
    }

    void close(String reason) {
        getHandler().getSession().close(StatusCode.NORMAL, reason)
    }
}
