/*
 * Talks to a CouchDB server over HTTP. The address may carry credentials (http://user:pass@host:port);
 * they open a session whose cookie goes with every later request. An empty cookie means the server
 * could not be reached or refused the session. Loaded documents are cached by id + '/' + database.
 */
package spaceport.computer.memory.physical

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.util.concurrent.ConcurrentHashMap

class CouchHandler {
    static final Map<String, Document> cachedDocuments = new ConcurrentHashMap<>()

    String address
    String cookie = ''

    CouchHandler(String address) {
        def uri = new URI(address)
        def (name, password) = (uri.userInfo ?: ':').split(':', 2).collect { URLDecoder.decode(it, 'UTF-8') }
        this.address = new URI(uri.scheme, null, uri.host, uri.port, uri.path?.replaceAll('/+$', ''), null, null).toString()
        try {
            def connection = open('POST', '/_session', JsonOutput.toJson([name: name, password: password]))
            if (connection.responseCode == 200)
                cookie = connection.getHeaderField('Set-Cookie')?.split(';')?.getAt(0) ?: ''
        } catch (IOException ignored) {}
    }

    private HttpURLConnection open(String method, String path, String body = null) {
        def connection = (HttpURLConnection) new URL(address + path).openConnection()
        connection.requestMethod = method
        connection.setRequestProperty('Content-Type', 'application/json')
        if (cookie) connection.setRequestProperty('Cookie', cookie)
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.withWriter('UTF-8') { it << body }
        }
        return connection
    }

    // Sends one request and answers the parsed JSON reply, error replies included.
    Map request(String method, String path, String body = null) {
        def connection = open(method, path, body)
        def stream = connection.responseCode < 400 ? connection.inputStream : connection.errorStream
        return new JsonSlurper().parse(stream, 'UTF-8') as Map
    }
}
