/*
 * Turns a class's annotated members into the pieces a Launchpad element renders with. initialize
 * walks the implementing class's own declared fields and methods by reflection. Style fields
 * become a plain and an id-scoped <style> block, and prepend and append fields are concatenated as
 * raw markup. @Bind methods are registered in _handlerMap under random function ids, each with a
 * matching client stub, and @Javascript fields are folded into one script. The generated script
 * and the scoped selectors embed _id and launchpad.launchID, so both must be set before initialize
 * runs; after that, each bound call re-evaluates _reactions and pushes changed payloads over the
 * launchpad's socket.
 */
package spaceport.launchpad.element

import groovy.json.JsonBuilder
import spaceport.communications.socket.SocketContext
import spaceport.computer.memory.virtual.Cargo
import spaceport.launchpad.Launchpad
import spaceport.personnel.Client

/**
 * Base trait for Launchpad elements. Collects styles, prepended and appended markup,
 * bound methods and scripts from the annotated members of the implementing class.
 */
trait Element {

    def _bindings = [:]

    def _source = ''

    /**
     * Accumulated client-side script for this element.
     */
    def _handler = ''

    /**
     * Random function ids mapped to the bound method name and the closure that invokes it.
     */
    def _handlerMap = [:]

    // Interpolated into scoped selectors, the script variable name and every socket message, and
    // read only while initialize runs, so it has to be assigned first.
    def _id = 'uninitialized'

    // Keyed by the uuid sent to the client; each value must answer reaction(element, key) and
    // carry a mutable _currentHash, the digest of the payload last pushed.
    def _reactions = [:]

    // The unscoped and scoped styles end up as complete <style> blocks, while the prepend and
    // append fields hold raw concatenated markup.
    def _style = ''
    def _scopedStyle = ''
    def _initialized = false
    def _prepend = ''
    def _scopedPrepend = ''
    def _append = ''
    def _scopedAppend = ''

    Client client
    Cargo dock
    // Read inside initialize for launchID and later by bound closures for binding._socket, so it
    // must be set before initialize.
    Launchpad launchpad

    /**
     * Tag name derived from the simple class name in kebab case.
     */
    public String getTagName() {
        this.class.simpleName.kebab()
    }

    public def initialize() {
        // The accumulators below are appended to rather than reset, so calling initialize again
        // adds every value a second time.
        _initialized = true
        // Captured so the bound closures, which run later from socket calls, invoke methods on
        // this element.
        Element element = this

        /**
         * Collects the values of @CSS fields into the element style.
         */
        this.class.declaredFields.each { field ->
            field.setAccessible(true)
            // getDeclaredFields excludes inherited fields and returns them in no order the JVM
            // guarantees, so concatenation follows reflection order.
            if (field.getAnnotation(CSS)) {
                _style = _style + field.get(this).toString()
            }
        }

        // & refers to the element itself
        if (_style.length() > 0 && _style.trim().startsWith('&')) {
            // Only the first & in the whole style is replaced, and only when the style starts with
            // it: '& { color: red }' becomes the tag name followed by ' { color: red }'.
            _style = _style.replaceFirst('&', getTagName())
        }

        if (_style.length() > 0) {
            _style = "<style>${_style}</style>\n"
        }

        /**
         * Collects the values of @ScopedCSS fields, prefixing every selector with this element's id.
         */
        this.class.declaredFields.each { field ->
            field.setAccessible(true)
            if (field.getAnnotation(ScopedCSS)) {

                // Uses the child combinator, so rules match direct children of the element-id
                // container, not deeper descendants.
                def scopedSelector = "[element-id=${_id}] > "

                // Regex pattern to match CSS rules
                def regex = /([^\{\}]+)\s*\{/
                def cssString = field.get(this).toString()

                // Process the CSS content
                cssString = cssString.replaceAll(regex) { match, selector ->

                    // Split the selector by comma in case there are multiple selectors
                    def scopedSelectors = selector.split(',').collect { s ->
                        return scopedSelector + s.trim()
                    }.join(', ')

                    // The match covers all text since the previous brace, so for example '.a, .b
                    // {' becomes a newline and '[element-id=x] > .a, [element-id=x] > .b {', with
                    // each part trimmed.
                    return "\n ${scopedSelectors} {"
                }

                _scopedStyle = _scopedStyle + '\n' + cssString
            }
        }

        // & refers to the element itself
        _scopedStyle = _scopedStyle.replace('[element-id=' + _id + '] > &', '[element-id=' + _id + '] ')

        // After the & replace above, a selector written '& .x' reaches any descendant .x of the
        // container instead of only direct children.
        if (_scopedStyle.length() > 0) {
            _scopedStyle = "<style>${_scopedStyle}</style>\n"
        }

        /**
         * Collects the values of @Prepend fields
         */
        this.class.declaredFields.each { field ->
            field.setAccessible(true)
            if (field.getAnnotation(Prepend)) {
                // Prepend, ScopedPrepend, Append and ScopedAppend values are stored as raw text
                // with no scoping applied here; the variants differ only in which field receives
                // them.
                _prepend = _prepend + field.get(this).toString()
            }
        }

        this.class.declaredFields.each { field ->
            field.setAccessible(true)
            if (field.getAnnotation(ScopedPrepend)) {
                _scopedPrepend = _scopedPrepend + field.get(this).toString()
            }
        }

        this.class.declaredFields.each { field ->
            field.setAccessible(true)
            if (field.getAnnotation(Append)) {
                _append = _append + field.get(this).toString()
            }
        }

        this.class.declaredFields.each { field ->
            field.setAccessible(true)
            if (field.getAnnotation(ScopedAppend)) {
                _scopedAppend = _scopedAppend + field.get(this).toString()
            }
        }

        /**
         * Exposes @Bind methods as client-side functions that call back over the socket,
         * then pushes every reaction whose payload changed to the client.
         */
        this.class.declaredMethods.each { method ->
            method.setAccessible(true)
            if (method.getAnnotation(Bind)) {
                // Zero-parameter methods get a stub without callback or request-id handling, while
                // methods with parameters fall through to the version below.
                if (method.parameterTypes.length == 0) {
                    // The random id keys the handler, so the client names a method by this id
                    // rather than by its Groovy name.
                    def function = 10.randomID()
                    _handlerMap.put(function, [
                        name: method.name,
                        method: {
                            // Invoke and return the result of the original method
                            def returned = element.invokeMethod(method.name, null)

                            // Every reaction is recomputed after every call, regardless of which
                            // state the method touched; only payloads whose digest changed are
                            // sent.
                            for (reaction in _reactions) {
                                def payload = reaction.value.reaction(element, reaction.key).toString()
                                long payloadHash = Launchpad.reactionDigest(payload)
                        
                                if (reaction.value._currentHash != payloadHash) {
                                    if (launchpad.binding._socket instanceof SocketContext) {
                                        launchpad.binding._socket.session?.remote?.sendStringByFuture(new JsonBuilder([
                                            action: 'applyReaction', uuid: reaction.key, payload: payload
                                        ]).toString())

                                        // The hash is stored only after a send, so without a
                                        // SocketContext the change stays pending and is pushed on
                                        // a later call.
                                        reaction.value._currentHash = payloadHash
                                    }
                                }
                            }

                            return returned
                        }
                    ])

                    _handler = _handler + """
                        element_${_id}.${method.name} = function() {
                            var args = Array.from(arguments);
                           
                            socket.send(JSON.stringify({ 
                                "handler-id" : "launchpad-socket", 
                                "action" : "element-call", 
                                "function" : "${function}", 
                                "element": "${_id}", 
                                "uuid" : "${launchpad.launchID}", 
                                "args": args
                            }));
                        }
                    """

                    // Returning from the each closure only ends this method's iteration, acting as
                    // a continue.
                    return // Skip the rest of the processing for methods with no parameters
                }

                def function = 10.randomID()
                _handlerMap.put(function, [
                    name: method.name,
                    method: { args ->
                        // Invoke and return the result of the original method
                        def returned = element.invokeMethod(method.name, args)

                        for (reaction in _reactions) {
                            def payload = reaction.value.reaction(element, reaction.key).toString()
                            long payloadHash = Launchpad.reactionDigest(payload)
                    
                            if (reaction.value._currentHash != payloadHash) {

                                if (launchpad.binding._socket instanceof SocketContext) {
                                    launchpad.binding._socket.session?.remote?.sendStringByFuture(new JsonBuilder([
                                        action: 'applyReaction', uuid: reaction.key, payload: payload
                                    ]).toString())

                                    reaction.value._currentHash = payloadHash
                                }
                            }
                        }

                        return returned
                    }
                ])

                // A trailing function argument is stripped and kept in window.spaceportCallbacks
                // under a random request id that travels with the call, so only the remaining
                // arguments go through JSON.stringify.
                _handler = _handler + """
                        element_${_id}.${method.name} = function() {
                            var args = Array.from(arguments);
                            var callback = null;
                            if (typeof args[args.length - 1] === 'function') {
                                callback = args.pop(); // Remove the callback from args before sending
                            }
                            var requestId = 'req-' + Math.random().toString(36).substring(2, 15);
                            if (callback) {
                                window.spaceportCallbacks = window.spaceportCallbacks || {};
                                window.spaceportCallbacks[requestId] = callback;
                            }
                            socket.send(JSON.stringify({ 
                                "handler-id" : "launchpad-socket", 
                                "action" : "element-call", 
                                "function" : "${function}", 
                                "element": "${_id}", 
                                "uuid" : "${launchpad.launchID}", 
                                "args": args,
                                "request-id": requestId // Include the unique request ID
                            }));
                        }
                    """
            }
        }

        // Attaches the sources of @Javascript fields to the element script
        this.class.declaredFields.each { field ->
            field.setAccessible(true)
            if (field.getAnnotation(Javascript)) {
                // Values other than String or GString are skipped; other sources run inline with
                // 'this' rewritten only before '.' or '[' or between whitespace, so 'this.hidden =
                // true' becomes 'element_<id>.hidden = true'.
                if (field.get(this) instanceof String || field.get(this) instanceof GString) {
                    def source = field.get(this).toString().trim()

                    // function sources become members of the element variable
                    if (source.startsWith('function(')) {
                        // A field holding 'function(el) {...}' named constructed becomes
                        // element_<id>.constructed, which the wrapper below calls once with the
                        // element.
                        _handler = _handler + """
                        element_${_id}.${field.name} = ${source}"""

                        // Ends only this field's iteration, so function sources skip the inline
                        // rewrite.
                        return
                    } 

                    // replaces all mentions of 'this' with this specific element variable in the scripts
                    _handler = _handler + """
                            ${source
                                .replaceAll(/\sthis\s/, ' element_' + _id + ' ')
                                .replaceAll(/this\./, 'element_' + _id + '.')
                                .replaceAll(/this\[/, 'element_' + _id + '[')
                            }
                        """
                }
            }
        }

        // No script is emitted when nothing was bound or attached.
        if (_handler.length() > 0) {
            // The wrapper declares element_<id> by looking up the element-id attribute and adds
            // listen(), which records each listener's type, handler and options in _listeners; it
            // then runs the collected code and finally constructed if defined.
            _handler = """
                <script>
                let element_${_id} = document.querySelector('[element-id="${_id}"]')
                element_${_id}._listeners = [];
                element_${_id}.listen = function(type, handler, options) {
                    this.addEventListener(type, handler, options);
                    // Store all required data for removal: type, handler, and options
                    this._listeners.push({ type: type, handler: handler, options: options });
                };
            """ + 
            _handler + 
            """
                if (element_${_id}.constructed) {
                    element_${_id}.constructed(element_${_id})
                }
                </script>
            """
        }
    }

    public def grab(String reactiveVariableName) {
        // Resolves the name dynamically on launchpad.binding._self, so a misspelled name surfaces
        // through Groovy's missing-property handling at call time.
        return launchpad.binding._self."${reactiveVariableName}"
    }

    /**
     * Binds a closure through the launchpad for reactive output.
     */
    public String __(Closure c) {
        // Returns whatever string launchpad.bind produces for the closure, letting templates embed
        // reactive output inline.
        return launchpad.bind(c)
    }

    /** 
     * if you want your Trait to have something to say before it is rendered.
     */
    public String prerender(String body, Map<String, String> attributes) {
        // The default ignores attributes and passes the body through unchanged; implementing
        // classes override it.
        return body
    }

    /** 
     * Lower-cased simple class name.
     */
    static String getName() {
        return this.simpleName.toLowerCase()
    }
}
