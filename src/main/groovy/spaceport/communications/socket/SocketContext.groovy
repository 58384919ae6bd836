package spaceport.communications.socket

import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.UpgradeRequest

import spaceport.computer.memory.virtual.Cargo
import spaceport.personnel.Client

// The web socket context for a socket handler
class SocketContext {
	// The original websocket request
	UpgradeRequest request

	// The socket session
	Session session

	// The socket handler for the handler
	SocketHandler handler

	// The id of the currently handling script handler
	String handlerId

	// The time the request was made
	Long time

	// The headers on the socket session request
	Map headers

	// The cookies on the socket session
	Map cookies

	// The websockets parsed transmission data
	Map data

	// The socket storage
	Cargo dock

	// The client
	Client client

	// The type we are returning to
	Class resultType
}
