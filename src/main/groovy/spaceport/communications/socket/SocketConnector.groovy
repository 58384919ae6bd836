package spaceport.communications.socket

import org.eclipse.jetty.websocket.server.WebSocketHandler
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory

// Handles the coms between the spaceport systems and internet
class SocketConnector extends WebSocketHandler {

	// Runs when the socket server is starting up
	@Override
	void configure(WebSocketServletFactory factory) {
		// Timeout in 60 seconds
		factory.getPolicy().setIdleTimeout(60000)

		// Set the maximum text message size to 1 MB
		factory.getPolicy().setMaxTextMessageSize (1 * 1024 * 1024)

		// Set the maximum text message buffer size to 1 MB
		factory.getPolicy().setMaxTextMessageBufferSize (1 * 1024 * 1024)

		// Register the socket handler
		factory.register(SocketHandler)
	}
}
