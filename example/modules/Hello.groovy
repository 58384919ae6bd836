import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.HttpResult
import spaceport.computer.alerts.results.SocketResult
import spaceport.computer.memory.physical.Document
import spaceport.computer.memory.virtual.Cargo
import spaceport.launchpad.Launchpad

class Hello {
    @Alert('on / hit')
    static _index(HttpResult r) {
        def visits = Cargo.fromDocument(Document.get('counter', 'example'))
        visits.inc('hits')
        r.writeToClient("Hello from Spaceport! dock=${r.context.dock.getClass().simpleName}")
    }

    @Alert('on /page hit')
    static _page(HttpResult r) {
        new Launchpad().assemble(['index.ghtml']).launch(r)
    }

    @Alert('on socket hello')
    static _hello(SocketResult r) {
        r.writeToRemote([client: r.context.client?.toString(), visits: r.context.dock.getInteger('visits')])
    }
}
