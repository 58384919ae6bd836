/*
 * One CouchDB document whose fields other than _id and _rev are held in a Cargo. get loads a
 * document through the main memory core, creating the database and the document when missing;
 * save writes it back, takes the new _rev and fires 'on document saved'.
 */
package spaceport.computer.memory.physical

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule

import spaceport.Spaceport
import spaceport.computer.Alerts
import spaceport.computer.memory.virtual.Cargo
import spaceport.computer.memory.virtual.CargoSerializer

class Document {
    static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new SimpleModule().addSerializer(Cargo, new CargoSerializer(Cargo)))

    String _id
    String _rev
    String database
    Cargo cargo = new Cargo()

    static Document get(String id, String database) {
        def key = id + '/' + database
        if (CouchHandler.cachedDocuments[key]) return CouchHandler.cachedDocuments[key]
        def core = Spaceport.main_memory_core
        def document = new Document(_id: id, database: database)
        def found = core.request('GET', document.path)
        if (found.error == 'not_found') {
            core.request('PUT', '/' + segment(database))
            found = core.request('PUT', document.path, '{}')
        }
        document._rev = (found._rev ?: found.rev) as String
        document.cargo = new Cargo(found.findAll { k, v -> !(k in ['_id', '_rev', 'id', 'rev', 'ok']) } as Map)
        CouchHandler.cachedDocuments[key] = document
        return document
    }

    private String getPath() {
        return '/' + segment(database) + '/' + segment(_id)
    }

    // A path segment keeps a space as %20, where URLEncoder would make it '+'
    private static String segment(String name) {
        return URLEncoder.encode(name, 'UTF-8').replace('+', '%20')
    }

    Map save() {
        def body = [_id: _id] + (_rev ? [_rev: _rev] : [:])
        def json = mapper.writeValueAsString(body + cargo.root.findAll { k, v -> !(k in ['_id', '_rev']) })
        def answer = Spaceport.main_memory_core.request('PUT', path, json)
        if (answer.rev) _rev = answer.rev
        Alerts.invoke('on document saved', [document: this])
        return answer
    }
}
