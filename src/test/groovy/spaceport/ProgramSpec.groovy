package spaceport

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.codehaus.groovy.control.CompilationUnit
import org.codehaus.groovy.control.CompilerConfiguration
import org.eclipse.jetty.websocket.api.WebSocketAdapter
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest
import org.eclipse.jetty.websocket.client.WebSocketClient
import spaceport.computer.memory.physical.CouchHandler
import spaceport.computer.memory.physical.Document
import spaceport.personnel.Client
import spock.lang.Shared
import spock.lang.Specification

// Starts the whole program once with --start over a spaceport root made here; needs the CouchDB
// stand-in from stubs/couchdb/start.
class ProgramSpec extends Specification {
    @Shared File root = File.createTempDir()
    @Shared int port = new ServerSocket(0).withCloseable { it.localPort }
    @Shared String base = "http://127.0.0.1:$port"
    @Shared String config = "spaceport root: $root\nhost:\n  port: $port\nmemory cores:\n  main:\n    address: http://admin:pass@127.0.0.1:5984\n"

    def setupSpec() {
        [
            'config.yml': config,
            'assets/site.css': 'p { color: red }',
            'ignition/Ignite.groovy': '''import spaceport.computer.alerts.Alert
                class Ignite { @Alert('on ignition') static _ignite(r) { System.setProperty('order', System.getProperty('order', '') + 'I') } }''',
            'modules/Site.groovy': '''import spaceport.computer.alerts.Alert
                import spaceport.computer.alerts.results.*
                import spaceport.launchpad.Launchpad
                class Site {
                    @Alert('on initialize') static _init(r) { System.setProperty('order', System.getProperty('order', '') + 'M') }
                    @Alert('on /stow hit') static _stow(HttpResult r) { r.writeToClient(Stow.hi()) }
                    @Alert('on /page hit') static _page(HttpResult r) { new Launchpad().assemble(['page.ghtml']).launch(r) }
                    @Alert('on socket hello') static _hello(SocketResult r) { r.writeToRemote([visits: r.context.dock.inc('socket visits')]) }
                }''',
            'launchpad/parts/page.ghtml': '<html><body>${ _{ dock.inc("visits"); "clicked" } }</body></html>',
            'stowaways/.keep': ''
        ].each { name, text -> new File(root, name).tap { parentFile.mkdirs() }.text = text }
        def classes = new File(root, 'classes')
        new CompilationUnit(new CompilerConfiguration(targetDirectory: classes)).tap {
            addSource('Stow.groovy', "class Stow { static hi() { 'stowed' } }")
            compile()
        }
        ['jar', 'cf', "$root/stowaways/stow.jar", '-C', classes.path, '.'].execute().waitFor()

        Spaceport.main('--start', "$root/config.yml")
        for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100)
    }

    boolean answers() {
        try { new Socket('127.0.0.1', port).close(); true } catch (IOException ignored) { false }
    }

    def 'ignition runs once before the modules, and a module uses a class from a stowaway JAR'() {
        expect:
        System.getProperty('order') == 'IM'
        new URL(base + '/stow').text == 'stowed'
    }

    def 'a static asset is served from its path and a missing one gives 404'() {
        expect:
        new URL(base + '/assets/site.css').text == 'p { color: red }'
        new URL(base + '/assets/none.css').openConnection().responseCode == 404
    }

    def 'a page binding changes the dock of the page client and is refused to another client'() {
        given:
        def page = new URL(base + '/page').openConnection()
        def cookie = page.getHeaderField('Set-Cookie').split(';')[0]
        def bind = base + (page.inputStream.text =~ /\/!\/lp\/bind\?[^<"]+/)[0]

        when:
        def call = new URL(bind).openConnection().tap { setRequestProperty('Cookie', cookie) }

        then:
        call.inputStream.text == 'clicked'
        Client.getClientByCookie(cookie.split('=')[1]).dock.getInteger('visits') == 1
        new URL(bind).openConnection().responseCode == 405
    }

    def 'a socket with the page cookie reaches the module alert with the same dock and gets its answer'() {
        given:
        def cookie = new URL(base + '/stow').openConnection().getHeaderField('Set-Cookie').split(';')[0]
        def answers = new LinkedBlockingQueue()
        def client = new WebSocketClient()
        client.start()
        def request = new ClientUpgradeRequest()
        request.setHeader('Cookie', cookie)
        def listener = new WebSocketAdapter() { void onWebSocketText(String text) { answers << text } }

        when:
        client.connect(listener, new URI("ws://127.0.0.1:$port/"), request).get(5, TimeUnit.SECONDS)
            .remote.sendString('{"handler-id": "hello"}')

        then:
        answers.poll(5, TimeUnit.SECONDS).replaceAll(/\s/, '') == '{"visits":1}'
        Client.getClientByCookie(cookie.split('=')[1]).dock.getInteger('socket visits') == 1

        cleanup:
        client.stop()
    }

    def 'a headless --migrate runs the named migration, whose document is then on the server'() {
        given:
        def id = 'migrated-' + System.nanoTime()
        new File(root, 'migrations').mkdirs()
        new File(root, 'migrations/001-mark.groovy').text = """import spaceport.computer.memory.physical.Document
            Document.get('$id', 'spec').tap { cargo.set('by', inputs.by) }.save()"""

        when:
        def run = ['java', '-cp', System.getProperty('java.class.path'), 'spaceport.Spaceport', '--migrate',
                   "$root/config.yml", '--headless', '{"migration": "001-mark.groovy", "inputs": {"by": "spec"}}'].execute()
        run.consumeProcessOutput(System.out, System.err)
        CouchHandler.cachedDocuments.clear()

        then:
        run.waitFor() == 0
        Document.get(id, 'spec').cargo.get('by') == 'spec'
    }

    def 'an empty config file leaves the defaults for #command'() {
        given:
        def dir = File.createTempDir()
        new File(dir, 'config.yml').text = '# nothing set here\n'
        new File(dir, 'migrations').mkdirs()
        new File(dir, 'migrations/001-none.groovy').text = ''

        when:
        def run = ['java', '-cp', System.getProperty('java.class.path'), 'spaceport.Spaceport', command, 'config.yml',
                   '--continue', '--headless', '{"migration": "001-none.groovy"}'].execute(null, dir)

        then:
        run.inputStream.newReader().lines().anyMatch { it.contains(reached) }

        cleanup:
        run?.destroy()

        where:
        command     | reached
        '--start'   | 'Initializing Communications Array'
        '--migrate' | 'Migration complete'
    }
}
