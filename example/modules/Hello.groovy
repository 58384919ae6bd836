import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.HttpResult
import spaceport.computer.memory.physical.Document
import spaceport.computer.memory.virtual.Cargo

class Hello {
    @Alert('on / hit')
    static _index(HttpResult r) {
        def visits = Cargo.fromDocument(Document.get('counter', 'example'))
        visits.inc('hits')
        r.writeToClient("Hello from Spaceport! dock=${r.context.dock.getClass().simpleName}")
    }
}
