package spaceport.launchpad

import groovy.json.JsonBuilder
import groovy.json.JsonSlurper
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.regex.Pattern
import org.eclipse.jetty.http.HttpStatus
import spaceport.Spaceport
import spaceport.bridge.Command
import spaceport.communications.socket.SocketContext
import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.HttpResult
import spaceport.computer.alerts.results.Result
import spaceport.computer.alerts.results.SocketResult
import spaceport.computer.memory.virtual.Cargo
import spaceport.engineering.Beacon
import spaceport.engineering.SourceStore
import spaceport.launchpad.element.Element

class Launchpad {
    static reloading = false
    
    // Binding maps of launches that carry LaunchBindings or reactions, keyed by
    // launch ID. A satellite is removed once its WebSocket connection closes.
    static final bindingSatellites = new ConcurrentHashMap()

    // How long a satellite without a registered socket is kept before the
    // cleanup sweep drops it.
    static final long SATELLITE_UNCONNECTED_TTL_MS = 5 * 60_000L

    // Throttles concurrent Launchpad.launch() renders so the memory peak stays
    // bounded. Configured via `launchpad.concurrency` in the config; default 16.
    private static Semaphore _launchSemaphore = null
    
    // Maps userId → [sem: Semaphore(perClientDefault), maxPermits: n, lastAcquireMs: Long].
    // Lazily populated by perClientLimit() on first launch for that user.
    // Periodically swept by a TimerTask in the static initializer — entries
    // whose semaphore is back to capacity AND whose lastAcquireMs is older
    // than PERCLIENT_IDLE_TTL_MS are removed. Unauthenticated requests
    // (userId == null) bypass per-client limits — only the global cap applies.
    private static final ConcurrentHashMap perClientLimits = new ConcurrentHashMap()
    private static int _perClientDefault = -1
    // Entries idle for at least this long AND fully released are eligible
    // for eviction.
    static final long PERCLIENT_IDLE_TTL_MS = 30 * 60_000L

    static {
        // Daemon cleanup thread that sweeps idle per-client semaphore entries
        // every 10 minutes. Daemon=true so it doesn't prevent JVM shutdown.
        def cleanupTimer = new Timer('launchpad-perclient-cleanup', true)
        cleanupTimer.schedule(new TimerTask() {
            @Override void run() {
                try {
                    Long now = System.currentTimeMillis()
                    Integer removed = 0
                    perClientLimits.entrySet().removeIf { entry ->
                        Map e = entry.value
                        Semaphore s = e.sem
                        long lastAt = e.lastAcquireMs as long
                        // Only evict if fully released (no in-flight renders)
                        // AND idle long enough.
                        if(s.availablePermits() == (e.maxPermits as int) && (now - lastAt) > PERCLIENT_IDLE_TTL_MS) {
                            removed++
                            return true
                        }
                        return false
                    }
                    if (removed > 0) {
                        Command.debug("[GREEN]Cleanup removed " + removed + " idle per-client limit(s). Remaining: [REVERSE] " + perClientLimits.size() + " [RESET]")
                    }
                } catch (Exception e) {
                    Command.debug("[RED]Per-client limit cleanup error: " + e.message + "[RESET]")
                }
            }
        }, 10 * 60_000L, 10 * 60_000L)

        // Sweep binding satellites every minute. Each sweep checks the satellite's `_socket`:
        //   - If a SocketContext is registered: keep while its session is
        //     open; remove once it's closed.
        //   - If nothing is registered: remove once it is older than
        //     SATELLITE_UNCONNECTED_TTL_MS so it cannot leak indefinitely.
        def satelliteCleanupTimer = new Timer('launchpad-satellite-cleanup', true)
        satelliteCleanupTimer.schedule(new TimerTask() {
            @Override void run() {
                try {
                    Long now = System.currentTimeMillis()
                    def removed = 0
                    bindingSatellites.entrySet().removeIf { entry ->
                        def b = entry.value
                        def socket = b._socket
                        if (socket instanceof SocketContext) {
                            // Socket registered — drop only once it closes.
                            def session = socket.session
                            if (session == null || !session.isOpen()) {
                                removed++
                                return true
                            }
                            return false
                        }
                        // No socket registered; age it from when the launch stamped it.
                        long registeredAt = (b._satelliteAt instanceof Number) ? (b._satelliteAt as long) : 0L
                        if (registeredAt > 0 && (now - registeredAt) > SATELLITE_UNCONNECTED_TTL_MS) {
                            removed++
                            return true
                        }
                        return false
                    }
                    if (removed > 0) {
                        Command.debug("[GREEN]Cleanup removed " + removed + " orphaned binding satellite(s). Remaining: [REVERSE] " + bindingSatellites.size() + " [RESET]")
                    }
                } catch (Exception e) {
                    Command.debug("[RED]Binding satellite cleanup error: " + e.message + "[RESET]")
                }
            }
        }, 60_000, 60_000)
    }

    private String sourcePath
    private List parts = []
    Object binding = Collections.synchronizedMap([:])
    Binding scriptBinding
    String launchID
    String name
    Map<String, Class> elements = new ConcurrentHashMap<String, Class>()

    // Shared element pool. The 'global' Launchpad contributes its elements
    // directly; a sliced Launchpad contributes a tag only while no other
    // Launchpad claims it. Collisions are resolved at sharedPool population
    // time, not at element-dispatch time.
    static sharedPool = new ConcurrentHashMap()

    // Tracks which Launchpad currently sources each tag in sharedPool.
    static poolOwners = new ConcurrentHashMap()

    // Process-wide registry of named Launchpads. A Launchpad created without a
    // source path registers under "global"; one with a source path registers
    // under the path's folder name, unless opts.name is given.
    static byName = new ConcurrentHashMap()

    // Matches `<!-- id-handler -->` markers.
    private static final Pattern HANDLER_MARKER_PATTERN = Pattern.compile(/<!-- (\w*)-handler -->/)

    boolean allowFolderTraversal = false

    Launchpad(String sourcePath) {
        this([:], sourcePath)
    }

    Launchpad(Map opts = [:], String sourcePath = null) {
        boolean sourcePathWasGiven = sourcePath != null
        if(sourcePath == null) {
            def path = null
            // try to put launchpad folder in spaceport configured name first
            if(Spaceport.config."spaceport name") {
                path = Paths.get(Spaceport.config."spaceport root", Spaceport.config."spaceport name", "launchpad")
                if (new File(path.toAbsolutePath().toString())?.isDirectory()) {
                    sourcePath = path.toAbsolutePath().toString()
                }
            }
            if(sourcePath == null) {
                // try to put launchpad folder in spaceport root
                path = Paths.get(Spaceport.config."spaceport root", "launchpad")

                if(!new File(path.toAbsolutePath().toString())?.isDirectory()) {
                    throw new Exception("Could not find a valid launchpad folder.")
                } else {
                    sourcePath = path.toAbsolutePath().toString()
                }
            }
        }

        launchID = UUID.randomUUID().toString().replace("-", "")

        if(Paths.get(sourcePath).isAbsolute()) {
            this.sourcePath = sourcePath
        } else if(!sourcePath.contains(Spaceport.config."spaceport root" as String)) {
            this.sourcePath = Paths.get(Spaceport.config."spaceport root" as String, sourcePath).toString()
        } else {
            this.sourcePath = sourcePath
        }

        if(!this.sourcePath.endsWith("/")) {
            this.sourcePath += "/"
        }

        // Register by name before installing elements so lookups made during
        // the install can reach this instance.
        String resolvedName = opts.name
        if(resolvedName == null) {
            resolvedName = sourcePathWasGiven ? Paths.get(this.sourcePath).fileName.toString() : 'global'
        } else if(resolvedName == 'global' && sourcePathWasGiven) {
            // 'global' is reserved for the Launchpad without a source path.
            throw new Exception("Cannot claim the reserved name 'global' for a sliced Launchpad at: " + this.sourcePath)
        }
        // A name already taken by a *different* sourcePath is rejected.
        // Re-instantiation at the same sourcePath stays legal — the new
        // instance inherits the prior one's elements map, and skips the
        // install while that map is still populated.
        Launchpad existing = byName.get(resolvedName)
        boolean skipInstall = false
        if(existing != null) {
            if(existing.sourcePath != this.sourcePath) {
                throw new Exception("Launchpad name '" + resolvedName + "' is already used by source path '" + existing.sourcePath + "' — cannot reuse it for '" + this.sourcePath + "'")
            }
            // Same sourcePath — reuse the prior instance's elements map.
            // If it's empty, fall through to a fresh install.
            this.elements = existing.elements
            skipInstall = !this.elements.isEmpty()
        }
        this.name = resolvedName
        byName.put(resolvedName, this)

        binding._elements = []

        if(!skipInstall) {
            def elementLoader = new GroovyClassLoader(SourceStore.classLoader)

            def elementsDir = new File(this.sourcePath + "elements")
            def elementFiles = elementsDir.listFiles() ?: new File[0]
            for(element in elementFiles) {
                if(element.name.endsWith(".groovy")) {
                    Command.debug("Installing Element: " + element.toString())
                    def text = element.text
                    text = text.replaceAll(/\$\{\{\s*/, '\\${ _{ _script, _registration -> ')
                    def clazz = elementLoader.parseClass(text)
                    def tagName = element.name.replace(".groovy", "").kebab()
                    this.elements.put(tagName, clazz)
                    contributeToSharedPool(tagName, clazz)
                }
            }

            SpaceportTemplateEngine.templateCache.clear()
        }

        this.scriptBinding = new Binding(binding)
    }

    @Alert("on initialize")
    static Object _init(Result r) {
        // skip initializing beacon if not in debug mode
        if(!Spaceport.inDebugMode) return null

        def dir = Paths.get(Spaceport.config."spaceport root", Spaceport.config."spaceport name", "launchpad")
        if (!Files.exists(dir)) {
            dir = Paths.get(Spaceport.config."spaceport root", "launchpad", "elements")
            if (!Files.exists(dir)) {
                Command.error("Launchpad directory not found: " + dir)
                return null
            }
        }
        return new Beacon(dir, { path, kind ->
            Command.debug("Event: " + kind + " on " + path)

            if(!reloading) {
                reloading = true
                return Thread.start {
                    // wait 100ms to allow file to be written
                    Thread.sleep(100)

                    Command.debug("Clearing templateCache...")
                    SpaceportTemplateEngine.templateCache.clear()

                    // Drop installed elements so they are rebuilt from current source.
                    clearAllElements()
                    reloading = false
                }
            }
            return null
        })
    }

    /**
     * Register a server-side binding. A closure taking two parameters becomes a
     * reaction chunk; a closure taking one parameter becomes a LaunchBinding URL.
     *
     * @param closure the closure to run when the launchbinding is called
     */
    Object bind(Closure closure) {
        def uuid = UUID.randomUUID().toString().replace("-", "")

        def closestScript = closure.owner
        while(closestScript) {
            if(closestScript instanceof Script) {
                if(!(closestScript._socket instanceof SocketContext)) {
                    closestScript._socket = true
                }
                break
            }
            if(closestScript instanceof Element) {
                uuid = "element-" + uuid
                if(!(closestScript.launchpad.binding._socket instanceof SocketContext)) {
                    closestScript.launchpad.binding._socket = true
                }
                break
            }

            closestScript = closestScript.owner
        }

        if(!(closestScript instanceof Script) && !(closestScript instanceof Element)) {
            Command.error("Owner is not a Script or Element -> " + closestScript)
            return null
        }

        if(closure.maximumNumberOfParameters == 2) {
            // get returnString
            def delegate = new Catch(closure.owner)

            def oldResolveStrategy = closure.resolveStrategy
            closure.resolveStrategy = Closure.DELEGATE_ONLY

            def oldDelegate = closure.delegate
            closure.delegate = delegate

            def returnString = closure.call(closure.owner, uuid)

            closure.delegate = oldDelegate
            closure.resolveStrategy = oldResolveStrategy

            def sourceLine = 0
            def sourceText = 'N/A'
            try {
                sourceLine = Thread.currentThread().getStackTrace().find { it.fileName?.contains('.ghtml.groovy') }.lineNumber
                sourceText = closestScript._source.toString().split('\n')[sourceLine - 1].trim()
            } catch (Exception e) {}

            closestScript._reactions.put(uuid, [
                    'created'      : System.currentTimeMillis(),
                    'reaction'     : closure,
                    '_source'      : sourceText,
                    // Baseline digest of the reaction's current markup, so the
                    // socket only pushes when a trigger changes this payload.
                    // Slides forward on each push.
                    '_currentHash' : reactionDigest(returnString.toString()),
                    '_triggers'    : delegate.caught
            ])

            return "<!-- START_CHUNK@" + uuid + " -->" + returnString + "<!-- END_CHUNK@" + uuid + " -->"
        }

        if(closure.maximumNumberOfParameters == 1) {
            if(closestScript instanceof Script) {
                def sourceLine = Thread.currentThread().getStackTrace().find { it.fileName?.contains('.ghtml.groovy') }.lineNumber
                def sourceText = closestScript._source.toString().split('\n')[sourceLine - 1].trim()

                closestScript._bindings.put(uuid, [
                        'created' : System.currentTimeMillis(),
                        'action'  : closure,
                        'script'  : closestScript,
                        '_source' : sourceText
                ])
            } else if(closestScript instanceof Element) {
                closestScript._bindings.put(uuid, [
                        'created' : System.currentTimeMillis(),
                        'action'  : closure,
                        'script'  : closestScript,
                        '_source' : "[N/A]"
                ])
            }

            return "/!/lp/bind?launch=" + launchID + "&uuid=" + uuid
        }

        return null
    }

    /**
     * Endpoint that runs a LaunchBinding and pushes any reactions it triggered.
     * @param r HttpResult of the request
     */
    @Alert("on /!/lp/bind hit")
    static void serveBinding(HttpResult r) {
        def launch = r.context.data.get('launch') as String
        def uuid = r.context.data.get('uuid') as String

        def binding = bindingSatellites.get(launch)?._bindings?.get(uuid)
        def element = null
        if(binding == null) {
            // not found in bindings; search all Elements in _elements and their _bindings
            for(e in bindingSatellites.get(launch)?._elements) {
                if(e.element._bindings.containsKey(uuid)) {
                    binding = e.element._bindings.get(uuid)
                    element = e.element
                    break
                }
            }

            // still not found, give up
            if(binding == null) {
                r.setStatus(HttpStatus.NOT_FOUND_404)
                Command.error("Launchpad binding not found: " + uuid)
                return
            }
        }

        if(bindingSatellites.get(launch)?.client != r.client) {
            Command.error("Client does not match binding client.")
            r.setStatus(HttpStatus.METHOD_NOT_ALLOWED_405)
            return
        }

        Command.println("[RESET][DCYAN][RESET][DCYAN]LaunchBinding invoked: [RESET][DCYAN][REVERSE][RESET][DCYAN][REVERSE] " + binding.action + " [RESET]")

        def action = binding.action

        def delegate = new Catch(binding.script)
        action.resolveStrategy = Closure.DELEGATE_ONLY
        action.delegate = delegate

        r.context.data.tap {
            it.getNumber = { v ->
                def val = owner.get(v)
                if (val instanceof Number) return val
                try {
                    def stringValue = val.toString()
                    if (stringValue.contains('.')) return Double.parseDouble(stringValue)
                    return Long.parseLong(stringValue)
                } catch (Exception e) { return 0L }
            }

            it.getBool = { val -> owner.get(val)?.toBoolean() }
            it.getString = { val -> owner.get(val)?.toString() }

            it.getList = { val ->
                def v = owner.get(val)
                if (v instanceof List) return v
                if (v instanceof String) {
                    if (v.startsWith("[") && v.endsWith("]")) return new JsonSlurper().parseText(v)
                    if (v.contains(",")) return v.split(",").collect { it.trim() }
                    return [v]
                }
                return [v]
            }

            it.getInteger = { val -> owner.get(val)?.toInteger() }
        }

        def call = action.call(r.context.data)
        Command.debug("Action called. Catch: " + delegate.caught)

        def reacted = false
        for (reaction in bindingSatellites.get(launch)?._reactions) {
            reacted = true
            if((reaction.value._triggers as List).intersect(delegate.caught).size() == 0) continue

            if(binding.script."${reaction.key}" instanceof Cargo) {
                Command.debug("Ignoring reaction: " + reaction.key + " because it is a Cargo object.")
                continue
            }

            def payload = reaction.value.reaction(action.owner, reaction.key).toString()
            payload = bindingSatellites.get(launch).__(payload)
            // Only push when the payload actually changed since the last push for
            // this marker — see _currentHash in bind.
            long payloadHash = reactionDigest(payload)
            if(reaction.value._currentHash != payloadHash) {
                Command.debug("Payload [" + reaction.value._triggers + "] had changes. Sending...")
                if(bindingSatellites.get(launch)?._socket instanceof SocketContext) {
                    bindingSatellites.get(launch)._socket.session?.remote?.sendStringByFuture(
                        new JsonBuilder([
                            "action" : "applyReaction",
                            "uuid" : reaction.key,
                            "payload" : payload
                        ]).toString()
                    )
                    reaction.value._currentHash = payloadHash
                }
            }
        }
        if(element) {
            for (reaction in element?._reactions) {
                if((reaction.value._triggers as List).intersect(delegate.caught).size() == 0) continue

                def payload = reaction.value.reaction(action.owner, reaction.key).toString()
                payload = bindingSatellites.get(launch).__(payload)
                long payloadHash = reactionDigest(payload)
                if(reaction.value._currentHash != payloadHash) {
                    Command.debug("Payload [" + reaction.value._triggers + "] had changes. Sending...")
                    if(bindingSatellites.get(launch)?._socket instanceof SocketContext) {
                        bindingSatellites.get(launch)._socket.session?.remote?.sendStringByFuture(
                            new JsonBuilder([
                                "action" : "applyReaction",
                                "uuid" : reaction.key,
                                "payload" : payload
                            ]).toString()
                        )
                        reaction.value._currentHash = payloadHash
                    }
                }
            }
        }

        // Normalize return value
        if (call instanceof Map || call instanceof List) {
            call = new JsonBuilder(call).toString()
        } else if(call instanceof String || call instanceof GString) {
            if(call instanceof GString) call = call.toString()
            call = bindingSatellites.get(launch).__(call)
        } else {
            call = call.toString()
        }

        r.writeToClient(call)
    }

    /**
     * This alert is responsible for removing "Broken Bindings"
     * @param r Result of the Alert
     */
    @Alert("on /!/lp/bind/u/ hit")
    static void unbind(HttpResult r) {
        def uuids = r.context.data?.uuids

        for(uuid in uuids) {
            def launch = uuid.split("&")[0].split("=")[1]
            def bindingId = uuid.split("&")[1].split("=")[1]

            if(bindingSatellites.containsKey(launch)) {
                bindingSatellites.get(launch)._bindings.remove(bindingId)
            }
        }

        r.writeToClient("OK.")
    }

    // Cheap FNV-1a 64-bit digest of a reaction's serialized payload. Used to
    // gate socket pushes to real payload changes rather than closure identity —
    // see _currentHash in bind / serveBinding. Only compared within one JVM,
    // so no need for a cryptographic hash.
    static long reactionDigest(String s) {
        if(s == null) return 0L
        long h = 0xcbf29ce484222325L
        byte[] b = s.getBytes("UTF-8")
        for(int i = 0; i < b.length; i++) {
            h ^= (long) (b[i] & 0xFF)
            h *= 0x100000001b3L
        }
        return h
    }

    /**
     * Lazily creates the global render semaphore from `launchpad.concurrency`
     * (default 16) on first launch.
     */
    private static synchronized Semaphore launchSemaphore() {
        if(_launchSemaphore == null) {
            int n = 16
            try {
                def v = Spaceport.config.launchpad?.concurrency
                if(v != null) n = v as int
            } catch(Throwable ignored) {}
            if(n < 1) n = 1
            _launchSemaphore = new Semaphore(n, true)
            // One-line config summary on first init, to help size
            // `concurrency` against the configured heap.
            int perClient = perClientDefault()
            long heapMaxMB = Runtime.getRuntime().maxMemory() / 1048576L
            long perRenderHeadroomMB = heapMaxMB * 0.7 / n
            Command.debug("Launchpad: concurrency global=" + n + " per-client=" + perClient + ", heap=" + heapMaxMB + "MB → ~" +
                perRenderHeadroomMB + "MB transient headroom per concurrent render." +
                " Lower launchpad.concurrency for MB-scale pages.")
        }
        return _launchSemaphore
    }

    /**
     * Default per-client (per-userId) concurrency cap, read from
     * `launchpad.perClientConcurrency` in the config. Default 2 — a single
     * user can have up to 2 renders in flight; more must queue. The per-client
     * acquire runs before the global one, so a misbehaving client queues
     * behind itself rather than blocking other clients' renders.
     */
    private static synchronized int perClientDefault() {
        if(_perClientDefault == -1) {
            int n = 2
            try {
                def v = Spaceport.config.launchpad?.perClientConcurrency
                if(v != null) n = v as int
            } catch(Throwable ignored) {}
            if(n < 1) n = 1
            _perClientDefault = n
        }
        return _perClientDefault
    }

    private static Map perClientLimit(String userId) {
        if(userId == null) return null
        // Return the full slot map {sem, maxPermits, lastAcquireMs}, not just
        // the Semaphore: launch() updates lastAcquireMs after acquiring and the
        // periodic cleanup reads it to decide what's idle.
        return perClientLimits.computeIfAbsent(userId) { k ->
            int n = perClientDefault()
            return [sem: new Semaphore(n, true), maxPermits: n, lastAcquireMs: System.currentTimeMillis()]
        }
    }

    @Alert("on socket launchpad-socket")
    static Object _registerLaunchpadSocket(SocketResult r) {
        if (r.context.data.action == "register") {
            def uuid = r.context.data.uuid
            Binding binding = bindingSatellites.get(uuid)
            binding._socket = r.context

            Command.debug("[GREEN]Registered binding satellite. Total Binding Satellites: [REVERSE] " + bindingSatellites.size() + " [RESET]")

            def timer = new Timer()

            def task = new TimerTask() {
                void run() {
                    try {
                        if (r.context.handler.session?.isOpen()) {
                            r.writeToRemote([action: "ping"])
                        } else {
                            bindingSatellites.remove(uuid)
                            timer.cancel()
                            timer.purge()
                            Command.debug("[GREEN]Removed unused binding satellite. Total Binding Satellites: [REVERSE] " + bindingSatellites.size() + " [RESET]")
                        }
                    } catch (Exception e) {
                        bindingSatellites.remove(uuid)
                        timer.cancel()
                        timer.purge()
                        Command.debug("[GREEN]Removed binding satellite after error: " + e.message + ". Total: [REVERSE] " + bindingSatellites.size() + " [RESET]")
                    }
                }
            }
            timer.schedule(task, 10000, 10000)
        }

        if (r.context.data.action == "element-call") {
            def element = bindingSatellites.get(r.context.data.uuid)?._elements?.find { it.element._id == r.context.data.element }
            if (element) {
                def function = r.context.data.function
                def method = element.element._handlerMap.get(function)

                def returnValue = null
                if(r.context.data.args instanceof List) {
                    returnValue = method.method(*(r.context.data.args))
                } else {
                    returnValue = method.method()
                }

                def requestId = r.context.data."request-id"

                // Same serialization as serveBinding: Maps and Lists become JSON,
                // GStrings become Strings; numbers, booleans and null pass through raw.
                if (returnValue instanceof Map || returnValue instanceof List) {
                    returnValue = new JsonBuilder(returnValue).toString()
                } else if (returnValue instanceof String || returnValue instanceof GString) {
                    if(returnValue instanceof GString) returnValue = returnValue.toString()
                } else if (!(returnValue instanceof Number || returnValue instanceof Boolean || returnValue == null)) {
                    returnValue = returnValue.toString()
                }

                def responsePayload = [
                    action: "elementResponse",
                    function: r.context.data.function,
                    payload: returnValue
                ]

                if (requestId) {
                    responsePayload.put("requestId", requestId)
                }

                return r.writeToRemote(responsePayload)
            }
        }

        return null
    }

    /**
     * Resolves a kebab tag name to an Element class by checking local elements first,
     * then the shared pool.
     *
     * @param name tag name (without namespace prefix)
     * @return the Element class, or null if not found
     */
    Class resolveElement(String name) {
        Class local = elements[name]
        if(local != null) return local

        return sharedPool[name]
    }

    /**
     * Resolves a recorded element entry to its Class. The entry shape is
     * `[name: <kebab>, launchpadName: <name or null>]`. When `launchpadName`
     * is non-null the result comes only from the named Launchpad's own
     * `elements` map (null if it has none). Unqualified entries walk local
     * elements first, then the shared pool.
     */
    Class resolveForEntry(Map e) {
        String qualified = e.launchpadName
        if(qualified != null) {
            Launchpad target = byName.get(qualified)
            return target?.elements?.get(e.name)
        }
        return resolveElement(e.name)
    }

    /**
     * Reconcile the handler-marker count in `html` against `binding._elements`, using
     * `binding._stashed_elements` (populated by `prime`) as the recipe.
     *
     * For each marker id with more occurrences in `html` than recorded `_elements` entries,
     * instantiate the shortfall. Re-running on the same HTML adds nothing because the
     * counts already match.
     */
    private void reconcileMarkerCount(String html) {
        if(binding._stashed_elements == null || binding._stashed_elements.isEmpty()) return
        if(binding._elements == null) binding._elements = []

        // Count markers per id in `html`.
        def markerCounts = [:]
        def matcher = HANDLER_MARKER_PATTERN.matcher(html)
        while(matcher.find()) {
            String id = matcher.group(1)
            markerCounts[id] = (markerCounts[id] ?: 0) + 1
        }

        // Count instances already in binding._elements, grouped by replacementId.
        Map entryCounts = [:]
        for(e in binding._elements) {
            String rid = e.replacementId
            entryCounts[rid] = (entryCounts[rid] ?: 0) + 1
        }

        // Top up each id to its marker count, resolving through resolveForEntry.
        markerCounts.each { String id, Integer markerCount ->
            int existing = (entryCounts[id] ?: 0)
            int shortfall = markerCount - existing
            if(shortfall <= 0) return

            def recipe = binding._stashed_elements[id]
            if(recipe == null) return

            Class cls = resolveForEntry(recipe)
            if(cls == null) return

            shortfall.times {
                Element inst = cls.newInstance()
                inst.launchpad = this
                inst.client = binding.client ?: binding.'$client'
                inst.dock = binding.dock ?: binding.'$dock'
                inst._id = 6.randomID()
                binding._elements << [name: recipe.name, replacementId: id, element: inst]
            }
        }
    }

    /**
     * Contribute a Launchpad-scoped Element to the shared pool.
     *
     * An unclaimed tag goes to the first contributor. The 'global' Launchpad
     * always takes over a tag; a tag owned by 'global' can only be replaced by
     * 'global'. When two sliced Launchpads claim the same tag, it is dropped
     * from the pool (each keeps it in its own elements map).
     */
    private void contributeToSharedPool(String name, Class clazz) {
        String owner = poolOwners[name]
        if(owner == null) {
            sharedPool.put(name, clazz)
            poolOwners.put(name, this.name)
        } else if(owner == 'global') {
            // only global may replace a global-owned entry
            if(this.name == 'global') sharedPool.put(name, clazz)
        } else {
            // current owner is a sliced lp.
            if(this.name == 'global') {
                // Global shadows the existing entry.
                sharedPool.put(name, clazz)
                poolOwners.put(name, 'global')
            } else if(owner != this.name) {
                // Another sliced lp claims this tag; drop it from the pool.
                sharedPool.remove(name)
                poolOwners.remove(name)
            }
        }
    }

    /**
     * Drop each registered Launchpad's `elements` map and clear `sharedPool`
     * so hot-reload can rebuild from current source.
     */
    static void clearAllElements() {
        for(Launchpad lp in byName.values()) lp.elements.clear()
        sharedPool.clear()
        poolOwners.clear()
    }

    Launchpad assemble(List<String>payloadFiles) {
        def newConfiguration = new Launchpad(this.sourcePath)
        newConfiguration.parts = payloadFiles
        newConfiguration
    }

    synchronized void launch(HttpResult r, String vessel = null) {
        // Dual-acquire: per-client (userId-scoped) limit FIRST, then global.
        //
        // If both would block, the per-client acquire runs first and queues if
        // the same user already has perClientDefault renders in flight, so a
        // misbehaving client blocks ITSELF, not other clients. The global
        // semaphore then bounds total concurrency across all clients.
        //
        // Unauthenticated requests (userId == null) bypass per-client and only
        // count against the global cap.
        Semaphore globalSem = launchSemaphore()
        String userId = null
        try { userId = r?.context?.client?.userID } catch(Throwable ignored) {}
        Map pcl = perClientLimit(userId)
        Semaphore perClientSem = pcl?.sem
        boolean perClientAcquired = false
        boolean globalAcquired = false
        try {
            if(perClientSem != null) {
                perClientSem.acquire()
                perClientAcquired = true
                pcl.lastAcquireMs = System.currentTimeMillis()
            }
            globalSem.acquire()
            globalAcquired = true
        } catch(InterruptedException ie) {
            Thread.currentThread().interrupt()
            // Release whichever we already acquired before bailing.
            if(globalAcquired) globalSem.release()
            if(perClientAcquired && perClientSem != null) perClientSem.release()
            return
        }
        try {
        // If the client disconnected while we waited for the semaphore, skip
        // the render entirely.
        if(r != null && !r.isClientStillConnected()) {
            Command.debug("launch: client gone before render — skipping " + (vessel ?: "(no vessel)"))
            // Clean up the satellite this binding was carrying, so it doesn't
            // linger in bindingSatellites until the cleanup sweep catches it.
            def existingLaunchId = binding._launchID
            if(existingLaunchId instanceof String && existingLaunchId.length() > 0) {
                bindingSatellites.remove(existingLaunchId)
            }
            return
        }
        def launchOp = Command.startOperation("Launching " + vessel + " with " + parts.size() + " parts.", 'RED')
        try {
        def time = System.currentTimeMillis()
        binding.putAll([
                "r": r,
                "context" : r.context,
                "client" : r.context.client,
                "data" : r.context.data,
                "dock" : r.context.dock,
                "cookies" : r.context.cookies,
                "prime" : this.&prime,
                "_"     : this.&bind,
                "__"    : this.&parseElements,
                "_reactions": new ConcurrentHashMap(),
                "_bindings": new ConcurrentHashMap(),
                "_launchID": "",
                "_scripts" : [:]
        ])

        def html = ""

        def vtext = vessel ? prime(vessel) : null

        for(part in parts) {
            if(!part.toString().endsWith(".ghtml")) continue
            html += prime(part.toString())
        }

        // apply vessel
        if(vessel != null) {
            if(!vtext.contains("<payload/>") && vtext.length() > 0) {
                Command.debug("Missing <payload/> tag in vessel. [REVERSE] Check file. [RESET]")
                r.setStatus(HttpStatus.NOT_IMPLEMENTED_501)
            } else if(vtext == null || vtext.length() == 0) {
                Command.debug("Vessel is empty. [REVERSE] Check file. [RESET]")
                r.setStatus(HttpStatus.NOT_IMPLEMENTED_501)
            } else
                html = vtext.replace("<payload/>", html)
        }

        // rename values to dollar version for use in script; underscore-prefixed
        // and reserved names keep their names
        Map variables = scriptBinding.@variables
        def modifiedMap = variables.collectEntries { key, value ->
            if(key.startsWith("_") || ["out", "client", "data", "prime", "cookies", "r", "context", "dock"].contains(key))
                [(key): value]
            else
                [('$' + key): value]
        }

        variables.clear()
        variables.putAll(modifiedMap)

        html = parseElements(html, true)

        if(binding._socket) {
            // only register a satellite if no SocketContext is attached yet
            if(!(binding._socket instanceof SocketContext)) {
                binding._socket = launchID
                // stamp launch time so the cleanup sweep can reap satellites that
                // never open a socket — once a socket registers, its own isOpen()
                // check takes over.
                binding._launchID = launchID
                binding._satelliteAt = System.currentTimeMillis()
                bindingSatellites.put(launchID, binding)
                Command.println("This launch has bindings. [REVERSE] Adding socket script. [RESET]")
            } else {
                Command.println("Relaunching, already has socket. [REVERSE] Skipping socket script. [RESET]")
            }

            html = html.replace("</body>", """ \n            \n            // create a new web socket to communicate with the server
            var socket
            
            // check if connection is secure ssl
            if (window.location.protocol === 'https:') {
                socket = new WebSocket("wss://" + window.location.host +  "/!/lp/socket")
            } else {
                socket = new WebSocket("ws://" + window.location.host + "/!/lp/socket")
            }
             
            socket.onmessage = function(event) {
                var data = JSON.parse(event.data)
        
                if (data.action === 'ping') {
                    socket.send(JSON.stringify({ "handler-id" : "launchpad-socket", "action" : "pong" }))
                } else if (data.action === 'applyReaction') {
                    console.log('Applying Reaction: ' + event.data.length + ' bytes')

                    const comments = document.createNodeIterator(
                      document.body,
                      NodeFilter.SHOW_COMMENT
                    )
        
                    let startComment = null
                    let endComment   = null
        
                    let comment
                    while (comment = comments.nextNode()) {
                      if (comment.nodeValue.trim() === 'START_CHUNK@' + data.uuid) {
                        startComment = comment
                      } else if (comment.nodeValue.trim() === 'END_CHUNK@' + data.uuid) {
                        endComment = comment
                        break // Assuming there's only one chunk to replace
                      }
                    }
        
                    if (startComment && endComment) {
                      const range = document.createRange()
                      range.setStartAfter(startComment)
                      range.setEndBefore(endComment)
        
                      const tempDiv = document.createElement('div')
                      tempDiv.innerHTML = data.payload.toString()
        
                      const newContent = document.createDocumentFragment()
                      while (tempDiv.firstChild) {
                        newContent.appendChild(tempDiv.firstChild)
                      }
        
                      range.deleteContents()
                      range.insertNode(newContent)
                    }
                } else if (data.action === 'elementResponse') {
                    if (data.requestId) {
                        var callback = window.spaceportCallbacks && window.spaceportCallbacks[data.requestId];
            
                        if (typeof callback === 'function') {
                            // Call the original client function with the returned payload
                            callback(data.payload); 
            
                            // Clean up the callback to prevent memory leaks
                            delete window.spaceportCallbacks[data.requestId];
                        }
                    }
                }
            }
            
            socket.onopen = function() {
                console.log('Socket opened.')
                socket.send(JSON.stringify({ "handler-id" : "launchpad-socket", "action" : "register", "uuid" : "${launchID}" }))
            } 
            
            var launchID = \"${launchID}\"
                        
            """.surroundWith("<script type=\"text/javascript\">", "</script></body>") as String)
        }

        r.writeToClient(html)
        Command.println("Launch complete. " +
                "${binding._reactions.size()} reactions. " +
                "${binding._bindings.size()} launchBindings. ")
        Command.println("[[+" + (System.currentTimeMillis() - time) + "]] ")
        } finally {
            Command.endOperation(launchOp)
        }
        } finally {
            // Release order is irrelevant — both are independent.
            if(globalAcquired) globalSem.release()
            if(perClientAcquired && perClientSem != null) perClientSem.release()
        }
    }

    private String prime(String filePath) {
        def time = System.currentTimeMillis()
        def primeOp = Command.startOperation("Priming: " + filePath, 'DYELLOW')

        try {
        if(!allowFolderTraversal && Paths.get(filePath).normalize().toString().contains("..")) {
            Command.error("Folder traversal detected in " + filePath)
            return "<!-- LaunchPad: Folder traversal detected -->"
        }

        def text = null
        try {
            text = new File(sourcePath + "parts/" + filePath)?.text
        } catch(Exception ex) {
            Command.error("Error priming " + filePath + ": " + ex.message)
            return "<!-- LaunchPad: Part not found: " + filePath + " -->"
        }

        try {
        SpaceportTemplateEngine.SpaceportTemplate template = null
        long templateCompileStart = System.currentTimeMillis()
        try {
            template = new SpaceportTemplateEngine(this).createTemplate(filePath, text)
        } catch(Exception ex) {
            Command.error("Error creating template: " + filePath + ": " + ex.message)
            return "<fatal class=\"error\">Error creating template: " + filePath + "<br><tt>" + ex.message.replaceAll("\n", "<br>") + "</tt></fatal>"
        }
        Command.debug("[prime] " + filePath + ": createTemplate=" + (System.currentTimeMillis() - templateCompileStart) +
            "ms, source=" + text.length() + "b, template.elements=" + template.elements.size())

        def previousWriter = binding.out
        def previousScript = binding._self

        long renderStart = System.currentTimeMillis()
        def primed = template.make(scriptBinding) as String
        Command.debug("[prime] " + filePath + ": template.make=" + (System.currentTimeMillis() - renderStart) + "ms, primed=" + primed.length() + "b")

        if(binding._self._error.length() > 0) {
            primed = "<fatal class=\"error\">" + binding._self._error.toString() + "</fatal>"
        } else if(!template.elements.isEmpty()) {
            // Instantiate an element for every handler marker in the rendered part.
            def newElements = []
            def matcher = HANDLER_MARKER_PATTERN.matcher(primed)

            while(matcher.find()) {
                def elementId = matcher.group(1)
                def e = template.elements.get(elementId)

                if(e == null) continue

                Class elementClass = resolveForEntry(e)
                if(elementClass == null) continue

                Element newElement = elementClass.newInstance()
                newElements.add([name: e.name, replacementId: elementId, element: newElement])

                newElement.launchpad = this
                newElement.client = binding.client ?: binding.'$client'
                newElement.dock = binding.dock ?: binding.'$dock'
                newElement._id = 6.randomID()
            }

            if(binding._elements == null) binding._elements = []
            binding._elements += newElements

            // Stash the element entries so reconcileMarkerCount can top up
            // missing instances later.
            if(binding._stashed_elements == null) binding._stashed_elements = [:]
            for(element in template.elements) binding._stashed_elements.put(element.key, element.value)
        }

        // Restore the previous writer and _self after a nested prime.
        if(previousScript) binding._self = previousScript
        if(previousWriter) binding.out = previousWriter

        Command.println("["+(System.currentTimeMillis() - time) + "ms] ")

        return primed

        } catch(Exception ex) {
            Command.error("Error in priming " + filePath)
            Command.error(ex.message)
            ex.printStackTrace()
            return "<!-- LaunchPad: Error in " + filePath + " -->"
        }
        } finally {
            Command.endOperation(primeOp)
        }
    }

    private String processNestedElements(String html) {
        if (html == null || !html.contains("<g:")) return html

        // Resolve nesting in one pass, innermost-first, without split or regex:
        // walking backwards means a child element's replacement lands before
        // its ancestor is resolved.
        StringBuilder hb = new StringBuilder(html.length() + 4096)
        hb.append(html)
        while(true) {
            int start = hb.lastIndexOf("<g:")
            if(start < 0) return hb.toString()
            int afterPrefix = start + 3
            // tag name runs up to the first whitespace or '>'
            int nameEnd = -1
            for(int t=afterPrefix; t<hb.length(); t++) {
                char c = hb.charAt(t)
                if(c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '>') { nameEnd = t; break }
            }
            if(nameEnd < 0) return hb.toString()
            String rawName = hb.substring(afterPrefix, nameEnd)
            // body runs to the matching close tag; attributes stop at the open
            // tag's own '>', skipping quoted values so they can contain '>'
            String closePrefix = "</g:" + rawName + ">"
            int closeStart = hb.indexOf(closePrefix, nameEnd)
            if(closeStart < 0) return hb.toString()
            int closeEnd = closeStart + 5 + rawName.length()
            int openTagEnd = -1
            char quoteCh = (char)0
            for(int scan=nameEnd; scan<closeStart; scan++) {
                char c = hb.charAt(scan)
                if(quoteCh != (char)0) { if(c == quoteCh) quoteCh = (char)0 }
                else if(c == '\u0022' || c == '\'') quoteCh = c
                else if(c == '>') { openTagEnd = scan; break }
            }
            if(openTagEnd < 0) return hb.toString()
            String attrs = hb.substring(nameEnd, openTagEnd).trim()
            String body = hb.substring(openTagEnd + 1, closeStart)
            // `launchpadName/elementName` selects a named Launchpad's element
            String launchpadName = null
            String elementName = rawName
            int slash = rawName.indexOf('/')
            if(slash > 0) { launchpadName = rawName.substring(0, slash); elementName = rawName.substring(slash + 1) }
            Class elementClass = null
            if(launchpadName != null) { Launchpad target = byName.get(launchpadName); elementClass = target?.elements?.get(elementName)
            } else { elementClass = resolveElement(elementName) }
            if(elementClass == null) {
                hb.replace(start, closeEnd, "<!-- SpaceportTemplateEngine: Unknown tag: " + rawName + " -->")
                continue
            }
            String id = 10.randomID()
            Element newElement = elementClass.newInstance()
            newElement.launchpad = this
            newElement.client = binding.client ?: binding.'$client'
            newElement.dock = binding.dock ?: binding.'$dock'
            newElement._id = 6.randomID()
            if(binding._elements == null) binding._elements = []
            binding._elements << [name: elementName, replacementId: id, element: newElement]
            // same marker form as the template engine emits, so parseElements
            // picks these up later
            StringBuilder rep = new StringBuilder(body.length() + 256)
            rep.append("<!-- ").append(id).append("-styles -->")
            rep.append("<").append(id)
            if(attrs.length() > 0) rep.append(" ").append(attrs)
            rep.append(">")
            rep.append("<!-- ").append(id).append("-body -->")
            rep.append(body)
            rep.append("<!-- END ").append(id).append("-body -->")
            rep.append("</").append(id).append(">")
            rep.append("<!-- ").append(id).append("-handler -->")
            hb.replace(start, closeEnd, rep.toString())
        }
    }

    String parseElements(String html, boolean checkConnection = false) {
        try {
        // binding.r is constant for the whole call, so resolve it once; it is
        // checked between passes to bail when the client disconnects.
        HttpResult httpResult = (checkConnection && binding.r instanceof HttpResult) ? binding.r : null

        if(httpResult != null && !httpResult.isClientStillConnected())
            { Command.debug("[parseElements] client gone at entry — aborting"); return html }

        // Reconcile marker count BEFORE iteration (binding._elements may grow).
        reconcileMarkerCount(html)

        if(!binding._elements) return html

        def prepended = []
        def appended = []
        def globalStyled = []

        boolean replacing = true
        int passes = 0

        // Handler IDs already rendered, so a later pass doesn't render the
        // same element again.
        Set processedRids = new HashSet<String>()

        // One mutable StringBuilder for the whole splice chain.
        StringBuilder hb = new StringBuilder(html.length() + 4096)
        hb.append(html)

        while(replacing && passes++ < 16) {
            if(httpResult != null && !httpResult.isClientStillConnected())
                { Command.debug("[parseElements] client gone after pass " + (passes-1) + " — aborting"); replacing = false; continue }
            replacing = false

            // Count the handler markers still present, per id.
            def preMatcher = HANDLER_MARKER_PATTERN.matcher(hb)
            Map remaining = [:]
            while(preMatcher.find()) {
              String pid = preMatcher.group(1)
              remaining[pid] = (remaining[pid] ?: 0) + 1
            }

            // Newest-first, so an element nested inside another renders first.
            for(e in binding._elements.reverse()) {
                def element = e.element
                if(processedRids.contains(element._id)) continue
                // Only render as many instances per id as there are markers left.
                int rem = remaining[e.replacementId] ?: 0
                if(rem <= 0) continue
                remaining[e.replacementId] = rem - 1
                processedRids.add(element._id)
                String id = e.replacementId
                String rid = element._id
                String tagName = element.tagName
                String stylesMarker = "<!-- " + id + "-styles -->"
                String handlerMarker = "<!-- " + id + "-handler -->"

                // element block: styles marker → ... → handler marker
                int blockStart = hb.indexOf(stylesMarker)
                if(blockStart < 0) continue
                int handlerPos = hb.indexOf(handlerMarker, blockStart)
                if(handlerPos < 0) continue
                int blockEnd = handlerPos + handlerMarker.length()

                // start tag directly after styles marker: <id attrs>
                int afterStyles = blockStart + stylesMarker.length()
                int openTagStart = hb.indexOf("<" + id, afterStyles)
                if(openTagStart < 0 || openTagStart >= handlerPos) continue
                int walkFrom = openTagStart + 1 + id.length()
                int openTagEnd = -1
                char quoteCh = (char) 0
                for(int scan = walkFrom; scan < handlerPos; scan++) {
                    char ch = hb.charAt(scan)
                    if(quoteCh != (char) 0) {
                        if(ch == quoteCh) quoteCh = (char) 0
                        continue
                    }
                    if(ch == '\u0022' || ch == '\'') {
                        quoteCh = ch
                        continue
                    }
                    if(ch == '>') { openTagEnd = scan; break }
                }
                if(openTagEnd < 0) continue
                String attributesString = hb.substring(walkFrom, openTagEnd).trim()

                // original body: between body-start marker and body-end marker
                String bodyStartMarker = "<!-- " + id + "-body -->"
                String bodyEndMarker = "<!-- END " + id + "-body -->"
                int bodyMarkerPos = hb.indexOf(bodyStartMarker, openTagEnd)
                if(bodyMarkerPos < 0 || bodyMarkerPos >= handlerPos) continue
                int bodyContentStart = bodyMarkerPos + bodyStartMarker.length()
                int bodyContentEnd = hb.indexOf(bodyEndMarker, bodyContentStart)
                if(bodyContentEnd < 0 || bodyContentEnd >= handlerPos) continue
                String body = hb.substring(bodyContentStart, bodyContentEnd)

                // parse attributes
                def attributes = [:]
                def attributeMatcher = ATTRIBUTE_PATTERN.matcher(attributesString)
                while (attributeMatcher.find()) {
                    def value = null
                    if(attributeMatcher.group(2) != null)
                        value = attributeMatcher.group(2)
                    else if(attributeMatcher.group(3) != null)
                        value = attributeMatcher.group(3) 
                    else if(attributeMatcher.group(4) != null)
                        value = attributeMatcher.group(4)
                    else value = 'true'

                    attributes.put(attributeMatcher.group(1), value)
                }

                def serverAttributes = []

                for(key in attributes.keySet())
                    if(attributes[key]?.startsWith("/!/") && !key.toLowerCase().startsWith("on-")) { // <- launchBinding
                        def bindingId = attributes[key].split("&")[1].split("=")[1]
                        if(binding._bindings.containsKey(bindingId)) {
                            serverAttributes.add(key)
                            attributes[key] = binding._bindings.get(bindingId).action.call()
                            binding._bindings.remove(bindingId)
                        }
                    }

                attributes.tap {
                    it.getNumber = { v ->
                        def val = owner.get(v)
                        if (val instanceof Number) return val
                        try {
                            def stringValue = val.toString()
                            if (stringValue.contains('.')) return Double.parseDouble(stringValue)
                            return Long.parseLong(stringValue)
                        } catch (Exception ex) { return 0L }
                    }

                    it.getBool = { val -> owner.get(val)?.toBoolean() }
                    it.getString = { val -> owner.get(val)?.toString() }

                    it.getList = { val ->
                        def v = owner.get(val)
                        if (v instanceof List) return v
                        if (v instanceof String) {
                            if (v.startsWith("[") && v.endsWith("]")) return new JsonSlurper().parseText(v)
                            if (v.contains(",")) return v.split(",").collect { it.trim() }
                            return [v]
                        }
                        return [v]
                    }

                    it.getInteger = { val -> owner.get(val)?.toInteger() }
                }


                element.dock = binding.dock

                String prerendered = ""
                try {
                    prerendered = element.prerender(body, attributes)
                    prerendered = processNestedElements(prerendered)
                } catch(Exception pre){
                    println("[parseElements] Error in prerender: " + pre.message)
                    pre.printStackTrace()
                }

                for(key in serverAttributes) attributes.remove(key)
                try { if(!element._initialized) element.initialize() } catch(Exception init) {
                    println("[parseElements] Error in initialize: " + init.message)
                    init.printStackTrace()
                }
                // Bound methods are called over the socket, so the page needs one as bind() would give it
                if(element._handlerMap && !(binding._socket instanceof SocketContext)) binding._socket = true

                String globalStyle = ""
                if(element._style?.length() > 0 && !globalStyled.contains(element.tagName)) {
                    globalStyle = element._style
                    globalStyled.add(element.tagName)
                }

                // build the replacement with a single StringBuilder
                StringBuilder rep = new StringBuilder()
                rep.append(globalStyle)
                if(element._scopedStyle != null) rep.append(element._scopedStyle)
                if(element._scopedPrepend?.length() > 0) rep.append(element._scopedPrepend).append("\n")
                rep.append("<").append(tagName).append(" element-id=\"").append(rid).append("\"")
                if(attributesString.length() > 0) rep.append(" ").append(attributesString)
                rep.append(">")
                rep.append(prerendered)
                rep.append("</").append(tagName).append(">")
                if(element._scopedAppend?.length() > 0) rep.append("\n").append(element._scopedAppend)
                if(element._handler != null) rep.append(element._handler)

                hb.replace(blockStart, blockEnd, rep.toString())

                if(element._prepend?.length() > 0 && !prepended.contains(element.tagName)) {
                    int headEnd = hb.indexOf("</head>")
                    if(headEnd >= 0)
                        hb.insert(headEnd, element._prepend + "\n")
                    else
                        hb.insert(0, element._prepend + "\n")
                    prepended.add(element.tagName)
                }
                if(element._append?.length() > 0 && !appended.contains(element.tagName)) {
                    int bodyEndPos = hb.indexOf("</body>")
                    if(bodyEndPos >= 0)
                        hb.insert(bodyEndPos + 7, "\n" + element._append)
                    else
                        hb.append("\n").append(element._append)
                    appended.add(element.tagName)
                }
                replacing = true
            }
        }

        String htmlOut = hb.toString()
        // remove leftover body markers
        htmlOut = htmlOut.replaceAll(BODY_MARKER_CLEANUP, '')
        htmlOut = htmlOut.replaceAll(BODY_END_MARKER_CLEANUP, '')

        return htmlOut

        } catch (Exception ex) {
            ex.printStackTrace()
        }

        return html
    }

    // Compiled once at class init; Matchers are created fresh per .matcher() call.
    // ATTRIBUTE_PATTERN — captures the value if double-quoted, single-quoted or
    // bare. No value = boolean attribute.
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(/([a-zA-Z0-9\-]+)(?:\s*=\s*(?:\"([^\"]*)\"|\'([^\']*)\'|([^\s>]+)))?/, Pattern.DOTALL)
    private static final Pattern BODY_MARKER_CLEANUP = Pattern.compile(/<!-- .*?-body -->/)
    private static final Pattern BODY_END_MARKER_CLEANUP = Pattern.compile(/<!-- END .*?-body -->/)
}
