package spaceport

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.ContextHandler
import spaceport.bridge.ConfigValidator
import spaceport.bridge.Migration
import spaceport.communications.http.HttpRequestHandler
import spaceport.computer.Alerts
import spaceport.computer.alerts.AlertType
import spaceport.computer.memory.physical.CouchHandler
import spaceport.computer.memory.physical.Document
import spaceport.computer.memory.virtual.Cargo
import spaceport.engineering.Beacon
import spaceport.engineering.IgnitionStore
import spaceport.engineering.MetaClassEnhancements
import spaceport.engineering.SourceStore
import spaceport.launchpad.Launchpad
import spock.lang.Specification

// Needs the CouchDB stand-in from stubs/couchdb/start.
class JobsSpec extends Specification {

    def setupSpec() {
        MetaClassEnhancements.enhance()
        Spaceport.classLoader = getClass().classLoader
        Spaceport.main_memory_core = new CouchHandler('http://admin:pass@127.0.0.1:5984')
    }

    def 'config shapes are checked by key'() {
        expect:
        ConfigValidator.problems(good).isEmpty()
        ConfigValidator.problems(good + [host: [port: 'abc', address: 'x']]) == ["'host.port' must be Number, not String"]
        ConfigValidator.problems(good + [migrations: [path: 3]]) == ["'migrations.path' must be String, not Integer"]

        where:
        good = ['spaceport name': 'a', 'spaceport root': '/', host: [port: 1, address: 'x'],
                'memory cores': [main: [type: 'couchdb', address: 'x', 'users database': 'u']],
                logging: [enabled: false, path: 'log/'], 'source modules': [paths: []],
                'static assets': [paths: [:]], stowaways: [enabled: true, paths: []],
                ignition: [paths: []], launchpad: [concurrency: 1, perClientConcurrency: 1], debug: 'true']
    }

    def 'a missing migration is refused with the available names'() {
        when:
        Migration.pickMigration(['001-a.groovy'], 'nope.groovy')
        then:
        def e = thrown(IllegalArgumentException)
        e.message == "Migration 'nope.groovy' not found. Available: 001-a.groovy"
    }

    def 'an unreachable database gives no cookie'() {
        expect:
        !new CouchHandler('http://admin:pass@127.0.0.1:1').cookie
    }

    def 'a saved document reads back from the server'() {
        given:
        def id = 'doc-' + System.nanoTime()
        def doc = Document.get(id, 'spec')
        doc.cargo.set('planet', 'Mars')

        when:
        doc.save()
        CouchHandler.cachedDocuments.clear()

        then:
        Spaceport.main_memory_core.cookie
        Document.get(id, 'spec').cargo.get('planet') == 'Mars'
    }

    def 'a mirrored cargo saves every change, also those made while a save is pending'() {
        given:
        def id = 'dock ' + System.nanoTime()
        def cargo = Cargo.fromDocument(Document.get(id, 'spec'))

        def slowSave = new AlertType('on document saved') {
            void buzz(r) { if (r.context.document._id == id) Thread.sleep(200) }
            void dispose() {}
        }

        when:
        cargo.inc('n')
        Thread.sleep(100) // the first save is still pending
        cargo.inc('n')
        Thread.sleep(1000)
        CouchHandler.cachedDocuments.clear()

        then:
        Document.get(id, 'spec').cargo.get('n') == 2
        new Cargo(5).with { [next(), previous(), get()] } == [6, 6, 5]
    }

    def 'a page alert answers with the cookie, the same cookie keeps the dock, and no alert gives 404'() {
        given:
        def server = new Server(0)
        server.handler = new ContextHandler('/').tap { handler = new HttpRequestHandler() }
        server.start()
        def base = "http://127.0.0.1:${server.URI.port}"
        def alert = new AlertType('on /visit hit') {
            void buzz(r) { r.writeToClient("visits ${r.context.dock.inc('visits')}") }
            void dispose() {}
        }

        when:
        def first = new URL(base + '/visit').openConnection()
        def cookie = first.getHeaderField('Set-Cookie').split(';')[0]
        def firstBody = first.inputStream.text
        def second = new URL(base + '/visit').openConnection()
        second.setRequestProperty('Cookie', cookie)

        then:
        cookie.startsWith('spaceport-uuid=')
        firstBody == 'visits 1'
        second.inputStream.text == 'visits 2'
        second.getHeaderField('Set-Cookie') == null
        new URL(base + '/nothing').openConnection().responseCode == 404

        cleanup:
        server?.stop()
    }

    def 'modules reach their own helpers and the classes of other module files'() {
        given:
        def root = File.createTempDir()
        new File(root, 'modules/sub/deep').mkdirs()
        new File(root, 'modules/Try.groovy').text = """import sub.Deep
            class Try { static helper() { 'own' }
                static greet() { [helper(), Other.greet(), Deep.greet()].join(' ') } }"""
        new File(root, 'modules/Other.groovy').text = "class Other { static greet() { 'other' } }"
        new File(root, 'modules/sub/Deep.groovy').text = "package sub\nclass Deep { static greet() { 'deep' } }"
        new File(root, 'modules/sub/deep/Lone.groovy').text = '''package sub.deep
            class Lone { @spaceport.computer.alerts.Alert('on initialize') static _up(r) { System.setProperty('lone', 'up') } }'''
        Spaceport.config = ['spaceport root': root.path, 'source modules': [paths: ['modules/*']]]

        when:
        SourceStore.scan()

        then:
        SourceStore.classLoader.loadClass('Try').greet() == 'own other deep'
        System.getProperty('lone') == 'up'
    }

    def 'enhancements quote, call with a delegate, clean a list in place and snap a value off again'() {
        given:
        def list = ['<b>x</b>', '<p>y</p>', 5]
        list.cleanType = 'simple'
        def numbers = [5, 7]

        when:
        list.clean()
        numbers.snap((0.05).seconds(), 1)
        Thread.sleep(300)

        then:
        'say "hi"'.quote() == '"say \\"hi\\""'
        ({ -> who }).callWith([who: 'A']) == 'A'
        list == ['<b>x</b>', 'y', 5]
        numbers == [5, 7]
    }

    def 'a launched element shows its annotated parts and gets a socket; a number reaction renders'() {
        given:
        def root = File.createTempDir()
        ['elements', 'parts'].each { new File(root, it).mkdirs() }
        new File(root, 'elements/Counter.groovy').text = """import spaceport.launchpad.element.*
            class Counter implements Element {
                @CSS String css = '& { color: red }'
                @Prepend String pre = '<meta name="pre">'
                @Append String post = '<i>post</i>'
                @Javascript String js = 'this.ready = 1'
                @Bind def add() { 1 }
                String prerender(String body, Map attributes) { "<p>\${__ { s, u -> twice(2) }}</p>" }
                def twice(n) { n * 2 }
            }"""
        new File(root, 'parts/element.ghtml').text = '<html><head></head><body><g:counter\n\tdata-x="1"></g:counter></body></html>'
        new File(root, 'parts/number.ghtml').text = '<html><body><p>${{ 1 + 1 }}</p></body></html>'
        Spaceport.config = ['spaceport root': root.path]
        def server = new Server(0)
        server.handler = new ContextHandler('/').tap { handler = new HttpRequestHandler() }
        server.start()
        def base = "http://127.0.0.1:${server.URI.port}/lp?part="
        def alert = new AlertType('on /lp hit') {
            void buzz(r) { new Launchpad([:], root.path).assemble([r.context.data.part]).launch(r) }
            void dispose() {}
        }

        when:
        def page = new URL(base + 'element.ghtml').text

        then:
        ['<style>counter { color: red }</style>', '<meta name="pre">', '<i>post</i>', '.ready = 1',
         '.add = function()', '/!/lp/socket'].every { page.contains(it) }
        page =~ /-->4<!--/
        new URL(base + 'number.ghtml').text =~ /-->2<!--/
        new GroovyShell(getClass().classLoader).evaluate('class Box implements spaceport.launchpad.element.Element {}; Box.getName()') == 'box'

        cleanup:
        server?.stop()
    }

    def 'an alert that registers another while it runs leaves the later handlers to run'() {
        given:
        def ran = []
        def first = new AlertType('on crowd', 1) {
            void buzz(r) { ran << 'first'; new AlertType('on other') { void buzz(x) {}; void dispose() {} } }
            void dispose() {}
        }
        def second = new AlertType('on crowd') {
            void buzz(r) { ran << 'second' }
            void dispose() {}
        }

        when:
        Alerts.invoke('on crowd', [:])

        then:
        ran == ['first', 'second']
    }

    def 'a cargo deletes and increments nested keys, writes null values and tests entries with either closure form'() {
        given:
        def cargo = new Cargo([ship: [name: 'A', crew: 3], hold: [1, 2]])
        def pair = new Cargo([a: 1, b: 2])

        when:
        cargo.delete('ship.name')
        cargo.inc('hold.1')

        then:
        cargo.get('ship').keys() == ['crew'] as Set
        cargo.get('hold') == [1, 3]
        new Cargo([note: null, n: 1]).toString() == '{"note":null,"n":1}'
        pair.count { k, v -> v > 1 } == 1
        pair.any { v -> v > 1 }
        !pair.every { v -> v > 1 }
    }

    def 'an ignition scan that failed runs each hook once when it is run again'() {
        given:
        def root = File.createTempDir()
        new File(root, 'ignition').mkdirs()
        new File(root, 'ignition/A.groovy').text = '''import spaceport.computer.alerts.Alert
            class A { @Alert('on ignition') static _a(r) { System.setProperty('lit', System.getProperty('lit', '') + 'A') } }'''
        def broken = new File(root, 'ignition/B.groovy')
        broken.text = 'class B {'
        Spaceport.config = ['spaceport root': root.path]

        when:
        IgnitionStore.scan()

        then:
        thrown(RuntimeException)

        when:
        broken.text = 'class B {}'
        IgnitionStore.scan()

        then:
        System.getProperty('lit') == 'A'

        cleanup:
        IgnitionStore.hasLoaded = false
    }

    def 'a beacon reports changes inside a directory made after it started'() {
        given:
        def root = File.createTempDir()
        def target = new File(root, 'sub/x.groovy').path
        def events = new LinkedBlockingQueue()
        def beacon = new Beacon(root.toPath(), { path, kind -> events << path.toString() })

        when:
        new File(root, 'sub').mkdir()
        events.poll(5, TimeUnit.SECONDS)
        new File(target).text = 'x'
        def seen = null
        while (seen != target && (seen = events.poll(5, TimeUnit.SECONDS)) != null) {}

        then:
        seen == target

        cleanup:
        beacon.stop()
    }
}
