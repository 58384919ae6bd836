/*
 * Carries the request, session, handler, timestamp, headers, cookies, dock and client handed to
 * socket connect and close alerts.
 */
package spaceport.communications.socket

import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.UpgradeRequest

import spaceport.computer.memory.virtual.Cargo
import spaceport.personnel.Client

class SocketLifecycleContext {
    UpgradeRequest request
    Session session

    SocketHandler handler
    Long time
    Map headers
    Map cookies
    Cargo dock
    Client client
    Class resultType
}
