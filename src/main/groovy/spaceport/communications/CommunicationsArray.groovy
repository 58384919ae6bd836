/*
 * Builds and runs the embedded Jetty server that links Spaceport to the network. run() fills one
 * handler collection in a fixed order: a websocket handler at the root, one servlet context per
 * configured static asset path, and last the script-driven HTTP handler, also at the root. It then
 * binds a connector to the configured host and port, starts the server and blocks until it stops,
 * so run() is meant to run on its own thread.
 */
package spaceport.communications

import java.nio.file.Paths

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.handler.ContextHandler
import org.eclipse.jetty.server.handler.HandlerCollection
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder

import spaceport.Spaceport
import spaceport.communications.http.HttpRequestHandler
import spaceport.communications.socket.SocketConnector
import spaceport.engineering.FlatResourceServlet

// Handles the coms between the spaceport systems and internet
class CommunicationsArray implements Runnable {
	// Runs the class in a thread
	void run (){
		// Create the main server
		Server server = new Server()

		// Create a primary handler that holds all other ones internally
		HandlerCollection handlers = new HandlerCollection()

		// Websocket entry points
		// Static file serving
		// Http entrypoint

		// Add the websocket server handler
		ContextHandler sockets = new ContextHandler ()
		sockets.setContextPath( '/' )

		// Create the websocket server and connect it to the handler
		def socketHandler = new SocketConnector()
		sockets.setHandler(socketHandler)

		// Add the socket handler to the list
		handlers.addHandler(sockets)

		// Add multiple static file handlers
		for (Map.Entry path in Spaceport.config.'static assets'.paths as Map) {
			def key = path.key as String
			def p = path.value as String
			def includeSubdirs = false

			// If there is an * at the end then we include subdirs,
			// Otherwise only the top level
			if (p.endsWith('*')) {
				// Remove it
				p = p.substring(0, p.length() - 1)
				// Note it
				includeSubdirs = true
			}

			// If the request path is /, this is the spaceport root
			if (p == '/') p = Spaceport.config.'spaceport root' as String

			// If the provided path is not absolute, then it is relative to the spaceport root
			if (!new File(p).isAbsolute()) p = Paths.get(Spaceport.config.'spaceport root' as String, p).toString()

			// Create the handler for static files
			ServletContextHandler resources = new ServletContextHandler()
			resources.setResourceBase(p)
			resources.setContextPath(key)

			def resourceServlet = new FlatResourceServlet(includeSubdirs)

			ServletHolder servletHolder = new ServletHolder(resourceServlet)
			
			// Use a file mapped buffer for some caching
			def useBuffer = false

			// An explicit buffer setting, even false, wins over the debug default; only a missing
			// one falls back to the debug flag.
			if (Spaceport.config.'static assets'.buffer != null) { 
				useBuffer = Spaceport.config.'static assets'.buffer as boolean
			} else {
				// Disabled in debug mode
				useBuffer = !Spaceport.store._debug
			}

			// Debug mode forces the mapped buffer off even when config asks for it, so the buffer
			// setting only takes effect outside debug.
			servletHolder.setInitParameter("useFileMappedBuffer", Spaceport.store._debug ? "false" : (useBuffer ? "true" : "false") )

			// Only allow directory listing in debug mode
			servletHolder.setInitParameter("dirAllowed", Spaceport.store._debug ? "true" : "false")
			resources.addServlet(servletHolder, "/*")

			// Add the file handler to the list
			handlers.addHandler(resources)
		}

		// Create a handler to handle all other requests with the scripts
		ContextHandler scripts = new ContextHandler ()
		scripts.setContextPath( '/' )

		// Add the http request handler
		HttpRequestHandler requestHandler = new HttpRequestHandler()
		scripts.setHandler(requestHandler)

		// Added last, so this root context comes after the socket and static handlers in the
		// collection.
		handlers.addHandler(scripts)

		// Attach all the handlers to the server
		server.setHandler(handlers)

		// Connect the server to the external network
		ServerConnector connector = new ServerConnector(server)

		// Set the address and port we are listening on
		connector.setHost(Spaceport.config.host.address)
		connector.setPort(Spaceport.config.host.port)

		// Connect the connector
		server.addConnector(connector)

		try {
			server.start()
			// join blocks the calling thread until the server stops.
			server.join()
		} catch (Exception e) {
			// A startup failure such as a port already in use is only printed; run then returns
			// without rethrowing.
			e.printStackTrace()
		}
	}
}
