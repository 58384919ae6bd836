/*
 * A visitor known by the "spaceport-uuid" cookie. Clients live in a static map keyed by that
 * cookie, hold the socket handlers opened under it and one dock, a session Cargo.
 * userID stays null until something authenticates the client.
 */
package spaceport.personnel

import java.util.concurrent.ConcurrentHashMap

import spaceport.communications.socket.SocketHandler
import spaceport.computer.memory.virtual.Cargo

class Client {
    static final Map<String, Client> clients = new ConcurrentHashMap<>()

    String userID
    final List<SocketHandler> socketHandlers = [].asSynchronized()
    final Cargo dock = new Cargo()

    static Client getClientByCookie(String cookie) {
        return cookie ? clients[cookie] : null
    }

    static Client getClientByHandler(SocketHandler handler) {
        return clients.values().find { handler in it.socketHandlers }
    }

    // Finds the client for a cookie, creating it when none is known yet.
    static Client forCookie(String cookie) {
        return clients.computeIfAbsent(cookie) { new Client() }
    }

    void attachSocketHandler(SocketHandler handler) { socketHandlers << handler }

    void removeSocketHandler(SocketHandler handler) { socketHandlers.remove(handler) }

    // A client is kept per cookie, so the cookie always names this client's one dock.
    Cargo getDock(String cookie) {
        return dock
    }
}
