/*
 * Turns Spaceport template text into a compiled Groovy script and renders it against a Binding.
 * createTemplate rewrites the raw text in ordered passes. It rewrites tag shorthands, then
 * replaces each g: tag through processTag, innermost first, using a built-in generator closure or
 * a placeholder element that is recorded in the template's elements map. It then rewrites closure
 * calls and imports and hands the text to SpaceportTemplate.parse, which emits an out.print script
 * for GroovyShell to compile. Results are cached in the static templateCache by name and raw-text
 * hash, and make(Binding) runs a fresh script instance on each write.
 */
package spaceport.launchpad

import groovy.text.SimpleTemplateEngine
import groovy.text.Template
import groovy.transform.PackageScope

import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

import org.apache.groovy.io.StringBuilderWriter
import org.codehaus.groovy.runtime.InvokerHelper

import spaceport.bridge.Command
import spaceport.engineering.SourceStore

/**
 * A template engine that converts Spaceport templates into Groovy scripts
 * that can be compiled and executed.
 */

class SpaceportTemplateEngine extends SimpleTemplateEngine {
    /**
     * Appended to every generated script name, so recompiling the same template name yields a
     * distinct class name each time.
     */
    private static BigInteger counter = 1 as BigInteger

    Launchpad launchpad

    SpaceportTemplateEngine() {
        super()
        // Compiled template scripts resolve classes through SourceStore's class loader rather than
        // the shell's default loader.
        groovyShell = new GroovyShell(SourceStore.classLoader)
    }

    /**
     * The launchpad set here is what processTag uses to resolve unqualified element tags.
     */
    SpaceportTemplateEngine(Launchpad launchpad) {
        this()
        this.launchpad = launchpad
    }

    Template createTemplate(Reader reader) {
        // Only createTemplate(name, text) is supported, because the cache needs both a name and
        // the raw text to hash.
        throw new Exception("SpaceportTemplateEngine requires text source directly.")
    }

    /**
     * Deletes each whole-word `def` that sits at brace depth zero and keeps those inside blocks.
     * For example, "def x = 1; { def y }" becomes " x = 1; { def y }". Depth is recounted from the
     * start of the text for every match, and braces inside strings count too.
     */
    def removeDefsOutsideBraces(String code) {
        def stack = []
        def result = new StringBuilder()
        def matcher = code =~ /\bdef\b/
        int lastPos = 0

        while (matcher.find()) {
            int pos = matcher.start()
            // Check if this 'def' is outside of braces
            if (isOutsideBraces(code, pos, stack)) {
                result.append(code, lastPos, pos)
                lastPos = matcher.end()
            }
        }
        result.append(code, lastPos, code.length())
        result.toString()
    }

    /**
     * Depth is opens minus closes before pos, and a '}' with nothing open is ignored, so "}{"
     * leaves depth 1. The stack is cleared first because one list is reused across calls.
     */
    def isOutsideBraces(String code, int pos, stack) {
        stack.clear()
        for (int i = 0; i < pos; i++) {
            if (code[i] == '{') {
                stack.push('{')
            } else if (code[i] == '}' && !stack.isEmpty()) {
                stack.pop()
            }
        }
        stack.isEmpty()
    }

    /**
     * Maps template name to [template:, hash:]. It is static, so every engine instance shares the
     * same cache.
     */
    static templateCache = new ConcurrentHashMap()
    /**
     * Set on every createTemplate call, before any rewriting, so the cached hash is taken from the
     * unmodified text.
     */
    private String originalText
    private GroovyShell groovyShell
    /**
     * Keyed by lowercase tag name and consulted only for unqualified tags. Each closure gets the
     * parsed attribute map and the body string, and returns template text that is spliced back and
     * parsed with everything else.
     */
    static Map<String, Closure> generators = [
            'repeat': { attributes, body ->
                def count = attributes['count'] as int
                // The body is repeated count times. With count "3" and body "x" this gives "xxx",
                // and zero or a negative count gives an empty string.
                def result = ''
                for (int i = 0; i < count; i++) {
                    result += body
                }
                return result
            },
            'flag': { attributes, body ->
                def path = attributes['path']
                // The path has the form store#key, so "settings#theme" emits an expression reading
                // Cargo.fromStore("settings").get("theme").
                def storeName = path.split('#')[0]
                def flagPath = path.split('#')[1]
                return '<hud-item><%= Cargo.fromStore("' + storeName + '").get("' + flagPath + '") %></hud-item>'
            },
            'if': { attributes, body ->
                def condition = attributes['condition']
                // The condition is resolved in one of four ways. store#key becomes a Cargo lookup,
                // "${user.admin}" is stripped to "user.admin", "$flag" becomes "flag", and
                // anything else is used as raw Groovy.
                if (condition.contains('#')) {
                    def storeName = condition.split('#')[0]
                    def flagPath = condition.split('#')[1]
                    condition = 'Cargo.fromStore("' + storeName + '").get("' + flagPath + '")'
                } else if (condition.startsWith('${')) {
                    condition = condition.substring(2, condition.length() - 1)
                } else if (condition.startsWith('$')) {
                    condition = condition.substring(1)
                }
                "<% if($condition) { %> $body <% } %>"
            },
            'else': { attributes, body ->
                "<% else { %> $body <% } %>"
            },
            'elseif': { attributes, body ->
                def condition = attributes['condition']
                // Resolves the condition with the same rules as 'if' and wraps the body in an
                // else-if block.
                if (condition.contains('#')) {
                    def storeName = condition.split('#')[0]
                    def flagPath = condition.split('#')[1]
                    condition = 'Cargo.fromStore("' + storeName + '").get("' + flagPath + '")'
                } else if (condition.startsWith('${')) {
                    condition = condition.substring(2, condition.length() - 1)
                } else if (condition.startsWith('$')) {
                    condition = condition.substring(1)
                }
                "<% else if($condition) { %> $body <% } %>"
            },
            'each': { attributes, body ->
                def source = attributes.get('in')
                // Resolves the iterable with the same store#key, ${...} and $name rules as 'if'.
                if (source.contains('#')) {
                    def storeName = source.split('#')[0]
                    def flagPath = source.split('#')[1]
                    source = 'Cargo.fromStore("' + storeName + '").get("' + flagPath + '")'
                } else if (source.startsWith('${')) {
                    source = source.substring(2, source.length() - 1)
                } else if (source.startsWith('$')) {
                    source = source.substring(1)
                }
                // Without a var attribute the loop variable is named it.
                def varName = attributes.get('var') ?: 'it'
                """
            <% for (def $varName in $source) { %>
                $body
            <% } %>
            """
            }
    ]

/**
 * Create a template, reusing the cached one when the text is unchanged.
 *
 * @param name the template name
 * @param text the template text
 * @return a SpaceportTemplate
 */
    Template createTemplate(String name, String text) {
        // A hit needs the same name and an equal String.hashCode of the raw text. Otherwise the
        // whole pipeline below runs and overwrites the entry.
        if (templateCache.containsKey(name) && templateCache.get(name).get("hash") == text.hashCode()) {
            originalText = text
            return templateCache.get(name).get("template")
        } else {
            originalText = text
            // escapeBackslash is the flag inherited from SimpleTemplateEngine, and it is passed on
            // to parse.
            SpaceportTemplate template = new SpaceportTemplate(escapeBackslash)

            // Remove comment lines (lines starting with ///)
            text = text.replaceAll(/(?m)^\s*\/\/\/.*/, '')

            // Replace hud: with g:
            text = text.replaceAll('<hud:', '<g:')
            // Both opening and closing hud: prefixes become g:, so the later passes handle only g:
            // tags.
            text = text.replaceAll('</hud:', '</g:')

            // Replace <g:javascript> with <script type="text/javascript">
            text = text.replaceAll('<g:javascript>','<script type="text/javascript">')
            text = text.replaceAll('</g:javascript>','</script>')

            // Allow for .class styles on elements like <g:button.btn-cancel>
            def pattern = "(?s)<(\\w+(:\\w+)?)((\\.[\\w|-]+)+)"
            // Expands the dotted class shorthand on any tag. In <g:button.btn-cancel.wide,
            // matches[3] is ".btn-cancel.wide". Splitting on dots gives ["", "btn-cancel",
            // "wide"], joining gives " btn-cancel wide", and [1..-1] drops the leading space,
            // producing class='btn-cancel wide'.
            text = text.replaceAll(pattern, { matches ->
                println matches
                """<${matches[1]} class='${matches[3].split('\\.').join(' ')[1..-1]}'"""
            })
            // Before the <g:... self-closing-detection pass below, hide embedded
            // GSP <%= ... %> blocks behind a token. The self-closing regex stops
            // at the first `>` - in a quoted attribute like
            // `target="#<%= bind(@Var) %>"` the `>` inside <%= %> would end the
            // tag, so the attribute value gets truncated and produces broken
            // HTML. The hidden blocks are restored after the tags are processed.
            def gspBlobs = [:]
            // Tokens are numbered from zero (__SP_GSP_0__, __SP_GSP_1__, and so on), so each
            // hidden block has a unique key.
            Integer gspCounter = 0
            text = text.replaceAll(/(?s)<%=.*?%>/) { match ->
                def token = "__SP_GSP_${gspCounter++}__"
                gspBlobs[token] = match
                return token
            }

            // Handle self-closing tags like <g:javascript attr="{...()}"/> and <g:javascript attr="{...}"/>
            // Now matches tags like: <g:custom param="value"/>
            def selfClosingPattern = Pattern.compile("<(g:[\\w-]+)(?:\\s+([^>]*?\\{[^}]*?[^>]*?\\}|[^{}>]*?))?\\s*/>", Pattern.DOTALL)
            // The first find triggers a single replaceAll that rewrites every match. For example,
            // <g:x a="1"/> becomes <g:x a="1"></g:x>, so the tag loop below only ever sees paired
            // tags.
            def selfClosingMatcher = selfClosingPattern.matcher(text)
            while (selfClosingMatcher.find()) {
                println "Found self-closing tag: " + selfClosingMatcher.group(0)
                text = selfClosingMatcher.replaceAll('<\$1\$2></\$1>')
            }

            // Process starting with the last very child. (so we process in reverse, depth first.)
            while (text.contains('<g:')) {
                // The last "<g:" in the text has no g: opening after it, so nested children are
                // replaced before their parents. In <g:a><g:b>x</g:b></g:a>, b is processed first.
                // The tag name ends at the first space, tab, line break or '>'.
                def start = text.lastIndexOf('<g:')
                def tagName = text.substring(start + 3, indexOfFirstOf(text, [' ' as Character, '\t' as Character, '\n' as Character, '\r' as Character, '>' as Character], start + 3))
                def end = text.indexOf('</g:' + tagName + '>', start)
                // The 5 is the length of "</g:" plus ">", so outerTag runs from the opening "<g:"
                // through the end of the matching closing tag.
                def outerTag = text.substring(start, end + 5 + tagName.length())
                def processed = processTag(tagName, outerTag, template)
                // The processed output replaces the whole tag in place, which shrinks the text
                // until no "<g:" remains.
                text = text.substring(0, start) + processed + text.substring(end + 5 + tagName.length())
            }
            // Restore any GSP <%= %> blobs that were hidden by the self-closing
            // pass above. Done before the ${...} scan below so the closure-
            // delegate fixes see the rehydrated content.
            if (!gspBlobs.isEmpty()) {
                // Tokens are swapped back for the original <%= %> blocks only after every g: tag
                // has been expanded.
                gspBlobs.each { token, original ->
                    text = text.replace(token, original)
                }
            }
            // Some magic to allow @Provided objects in Spaceport apps.
            text = text.replaceAll("(@Provided.*)", "/* \$1 */")

            // Find the pattern using a regular expression
            pattern = Pattern.compile("\\\$\\{\\s*?_\\{[^}]*\\}\\s*?\\}", Pattern.DOTALL)
            // Matches ${ _{ ... } } blocks that contain no inner '}'. Each $name(args) inside gets
            // a prefix that points the closure's delegate at actionDelegate with DELEGATE_FIRST,
            // guarded by try/catch. For example, $save(x) becomes
            // ";try{$save.delegate=actionDelegate;$save.resolveStrategy=Closure.DELEGATE_FIRST;}catch(e){};$save(x)".
            def matcher = pattern.matcher(text)

            // Find all matches
            while (matcher.find()) {
                def oldText = matcher.group(0)
                def findClosureCalls = Pattern.compile("\\\$(\\w+)\\((.*?)\\)", Pattern.DOTALL)
                def findClosureCallsMatcher = findClosureCalls.matcher(oldText)
                while(findClosureCallsMatcher.find()) {
                    def closureName = findClosureCallsMatcher.group(1)
                    def closureArgs = findClosureCallsMatcher.group(2)
                    oldText = oldText.replace(findClosureCallsMatcher.group(0), ";try{\$"+closureName+".delegate=actionDelegate;\$"+closureName+".resolveStrategy=Closure.DELEGATE_FIRST;}catch(e){};\$"+closureName+"("+closureArgs+")")
                }
                // The matcher keeps scanning the text as it was before these replacements. A
                // string replace rewrites every identical occurrence of the block at once.
                text = text.replace(matcher.group(0), oldText)
            }

            // Does the same, but catches action definitions.
            pattern = Pattern.compile("\\=\\s*?\\{[^}]*\\s*?\\}", Pattern.DOTALL)
            matcher = pattern.matcher(text)
            while (matcher.find()) {
                def oldText = matcher.group(0)

                def findClosureCalls = Pattern.compile("\\\$(\\w+)\\((.*?)\\)", Pattern.DOTALL)
                def findClosureCallsMatcher = findClosureCalls.matcher(oldText)
                while(findClosureCallsMatcher.find()) {
                    def closureName = findClosureCallsMatcher.group(1)
                    def closureArgs = findClosureCallsMatcher.group(2)
                    oldText = oldText.replace(findClosureCallsMatcher.group(0), ";try{\$"+closureName+".delegate=actionDelegate;\$"+closureName+".resolveStrategy=Closure.DELEGATE_FIRST;}catch(e){};\$"+closureName+"("+closureArgs+")")
                }
                text = text.replace(matcher.group(0), oldText)
            }
            // Runs after the closure rewrites, so the depth-zero defs are stripped from the final
            // Groovy text.
            text = this.removeDefsOutsideBraces(text)

            // Shorthand "${{" becomes "${ _{ _script, _registration -> ", which turns the block
            // into a two-parameter closure.
            text = text.replaceAll("\\\$\\{\\{\\s*", '\\${ _{ _script, _registration -> ')

            def primePattern = Pattern.compile("<g:prime src=['\"]([^'\"]+)['\"]/>", Pattern.DOTALL)
            def primeMatcher = primePattern.matcher(text)

            while (primeMatcher.find()) {
                text = text.replace(primeMatcher.group(0), prime(primeMatcher.group(1)))
            }
            // The matcher is built on the text before the directives are removed. Each import list
            // is split on ';', so import="java.util.*;java.time.*" yields "<% import java.util.*;
            // import java.time.*; %>", placed at the very top.
            matcher = text =~ /<%@\spage\simport="([^"]*)"\s%>/
            text = text.replaceAll(/<%@\spage\simport="([^"]*)"\s%>/, '')

            def importString = '<% '
            for (directive in matcher) {
                for (importName in directive[1].split(';')) {
                    importString += 'import ' + importName + '; '
                }
            }
            importString += '%>\n'
            text = importString + text

            // Produces the Groovy script source, in which markup becomes out.print calls and <% %>
            // sections become code.
            String script = template.parse(new StringReader(text))

            template.source = script
            try {
                // Hyphens and dots become underscores before the counter is added. Name
                // "home.page" with counter 7 yields "home_page_7.ghtml.groovy".
                def scriptName = name.replace('-','_').replace('.','_')
                scriptName = scriptName + "_" + counter++ + '.ghtml.groovy'
                template.script = groovyShell.parse(script, scriptName)
            } catch (Exception e) {
                // A compile failure is rethrown with HTML line breaks, so the message reads
                // correctly when shown in a page.
                throw new GroovyRuntimeException("Oh, man! Failed to parse template script.<br>" +
                        "Your template may contain an error or be trying to use expressions not currently supported.<br>" +
                        "Message: <br>" + e.message
                )
            }
            // The stored hash is of the raw text, which is what the check at the top of this
            // method compares against.
            templateCache.put(name, [template: template, hash: originalText.hashCode()])
            return(template)
        }
    }

    /**
     * Returns the index of the first character from chars at or after startIndex, or -1 if there
     * is none.
     */
    private int indexOfFirstOf(String str, List<Character> chars, int startIndex) {
        for (int i = startIndex; i < str.length(); i++) {
            if (chars.contains(str.charAt(i))) {
                return i
            }
        }
        return -1
    }

    /**
     * tag spans from "<g:" through the closing tag. The opening '>' is found by skipping any '>'
     * inside braces or quotes. Braces are counted even inside quotes, and null is returned if no
     * '>' qualifies.
     */
    private String processTag(String name, String tag, SpaceportTemplate template) {
        def body = null
        def attributes = [:]
        def bracketCount = 0
        // A zero char means "not inside a quoted value"
        char quoteChar = 0 as char
        def start = -1

        // Find the end of the opening tag, properly handling nested braces and quotes
        for (int i = 0; i < tag.length(); i++) {
            char c = tag[i]

            // Braces are checked before quotes, so a quote inside {...} never opens or closes a
            // quoted value.
            if (c == '{') {
                bracketCount++
            } else if (c == '}') {
                bracketCount--
            } else if (quoteChar != (0 as char)) {
                if (c == quoteChar && bracketCount == 0) {
                    quoteChar = 0 as char
                }
            } else if ((c == '"' || c == '\'') && bracketCount == 0) {
                quoteChar = c
            } else if (c == '>' && bracketCount == 0) {
                start = i
                break
            }
        }

        if (start == -1) {
            return null
        }

        // Find the end of the closer tag for getting the body
        def end = tag.lastIndexOf('<')
        body = tag.substring(start + 1, end)

        // Parse attributes string
        def attributeString = tag.substring(3 + name.length(), start).trim()
        // Kept verbatim so that placeholder elements carry the attributes exactly as they were
        // written.
        def originalAttributeString = attributeString

        // Parse attributes more carefully
        while (attributeString.length() > 0) {
            // An attribute name ends at '=' or a space. A name with no '=' after it is stored as
            // 'true', so `id="a" hidden` gives [id:'a', hidden:'true'].
            def cEnd = indexOfFirstOf(attributeString, ['=' as Character, ' ' as Character], 0)
            if (cEnd == -1) cEnd = attributeString.length()

            def attribute = attributeString.substring(0, cEnd)
            attributeString = attributeString.substring(attribute.length()).trim()

            if (attributeString.startsWith('=')) {
                attributeString = attributeString.substring(1).trim()
                bracketCount = 0
                def valueEnd = -1
                def quoteType = ''
                def value = ''

                // Check if value is quoted
                if (attributeString.length() > 0 && (attributeString[0] == '"' || attributeString[0] == '\'')) {
                    // The closing quote only counts at brace depth zero, so x="{ "q" }" keeps the
                    // value { "q" } whole.
                    quoteType = attributeString[0] as Character
                    // Find closing quote considering nested structures
                    for (int i = 1; i < attributeString.length(); i++) {
                        char c = attributeString[i]
                        if (c == '{') {
                            bracketCount++
                        } else if (c == '}') {
                            bracketCount--
                        } else if (c == quoteType && bracketCount == 0) {
                            valueEnd = i
                            value = attributeString.substring(1, valueEnd)
                            break
                        }
                    }
                    // Remove processed value and quotes from attributeString
                    attributeString = attributeString.substring(valueEnd + 1).trim()
                } else {
                    // Find the end of non-quoted value considering nested structures
                    for (int i = 0; i < attributeString.length(); i++) {
                        char c = attributeString[i]
                        if (c == '{') {
                            bracketCount++
                        } else if (c == '}') {
                            bracketCount--
                        } else if ((c == ' ' || c == '>') && bracketCount == 0) {
                            valueEnd = i
                            value = attributeString.substring(0, valueEnd)
                            break
                        }
                    }
                    // An unquoted value with no following space or '>' runs to the end of the
                    // attribute text.
                    if (valueEnd == -1) {
                        valueEnd = attributeString.length()
                        value = attributeString.substring(0, valueEnd)
                    }
                    // Remove processed value from attributeString
                    attributeString = attributeString.substring(valueEnd).trim()
                }

                attributes[attribute] = value
            } else {
                attributes[attribute] = 'true'
            }
        }
        def result = null

        // `g:foo/bar` looks up <bar> in the Launchpad named `foo`. Plain `g:bar`
        // resolves against the renderer's own launchpad (set on the engine).
        String qualifiedSlice = null
        // In g:foo/bar, the slice "foo" selects a Launchpad by name and "bar" is the element
        // looked up there.
        String localName = name
        int slash = name.indexOf('/')
        if (slash > 0) {
            qualifiedSlice = name.substring(0, slash)
            localName = name.substring(slash + 1)
        }
        // A qualified lookup reads only the named Launchpad's elements. An unqualified lookup goes
        // through the engine's launchpad, and through Launchpad.sharedPool only when no launchpad
        // is set.
        Closure resolveClass = { String n ->
            if (qualifiedSlice != null) {
                Launchpad target = Launchpad.byName.get(qualifiedSlice)
                return target?.elements?.get(n)
            }
            // No qualifier: prefer the engine's Launchpad, fall back to sharedPool.
            if (launchpad != null) return launchpad.resolveElement(n)
            return Launchpad.sharedPool.get(n)
        }
        // knownElement uses the exact case, while knownLower uses the lowercased name.
        boolean knownElement = (resolveClass.call(localName) != null)
        boolean knownLower = (resolveClass.call(localName.toLowerCase()) != null)

        // A tag passes if it is a generator name or its exact or lowercased name resolves.
        if (generators[localName.toLowerCase()] == null && !knownElement && !knownLower) {
            result = "<!-- SpaceportTemplateEngine: Unknown tag: $name -->"
        } else {
            Command.debug('Processing tag: ' + name)
            try {
                // Generators take precedence over elements, but only for unqualified tags. A
                // qualified g:foo/repeat never reaches the generators.
                if (qualifiedSlice == null && generators.containsKey(localName.toLowerCase())) {
                    result = generators[localName.toLowerCase()](attributes, body)
                } else if (knownElement || knownLower) {
                    def id = (10).randomID()
                    def entry = [name: knownElement ? localName : localName.toLowerCase()]
                    if (qualifiedSlice != null) entry.launchpadName = qualifiedSlice
                    // The elements map links this id back to the element name, and to the
                    // Launchpad when the tag was qualified.
                    template.elements.put(id, entry)
                    // Emits the element under its id as the tag name, with the original attributes
                    // and the body. Comment markers label the styles, body and handler positions
                    // around it.
                    result = "<!-- ${id}-styles --><${id} ${originalAttributeString}><!-- ${id}-body -->${body}<!-- END ${id}-body --></${id}><!-- ${id}-handler -->"
                }
            } catch (Exception e) {
                // Any exception from a generator becomes an HTML comment, so the rest of the
                // template still compiles.
                result = "<!-- SpaceportTemplateEngine: Error processing tag: $name -->"
                e.printStackTrace()
            }
        }

        result
    }

    /**
     * Holds the compiled Script, its generated source and the element ids recorded while
     * processing tags. Rendering needs a Binding.
     */
    @PackageScope
    static class SpaceportTemplate implements Template {

        /**
         * A reference to the Script
         */
        protected Script script

        /**
         * The source of the generated Script.
         */
        protected String source
        /**
         * Filled by processTag while the template compiles, mapping each placeholder id to its
         * element name and optional launchpadName.
         */
        Map elements = [:]
        private boolean escapeBackslash

        SpaceportTemplate(boolean escapeBackslash = false) {
            this.escapeBackslash = escapeBackslash
        }

        /**
         * Both overloads reject rendering, since only a Binding can supply what make(Binding)
         * reads.
         */
        Writable make() {
            throw new Exception('SpaceportTemplate must have a companion Launchpad Map binding.')
        }
        Writable make(Map map) {
            throw new Exception('SpaceportTemplate must have a companion Launchpad Map binding.')
        }

        /**
         * Constructs a {@link Writable} template instance for the given binding.
         */
        Writable make(final Binding binding) {
            // Each writeTo creates its own Script instance from the compiled class, bound to the
            // given binding.
            return new Writable() {
                public Writer writeTo(Writer writer) {
                    Script script = InvokerHelper.createScript(SpaceportTemplate.this.script.getClass(), binding)
                    // The custom metaclass is installed before the properties below are set on the
                    // script.
                    def mc = new GHTMLScriptMetaClass(script.getClass().getMetaClass())
                    mc.initialize()
                    script.setProperty('metaClass', mc)
                    PrintWriter pw = new PrintWriter(writer)
                    script.setProperty('out', pw)
                    // The script can reach itself as _self and its binding as _b.
                    script.setProperty('_self', script)
                    script.setProperty('_b', binding)
                    // The generated source is appended to the script's _source, which the error
                    // handler below reads lines from.
                    def source = script._source
                    source << SpaceportTemplate.this.source
                    // The script is registered in the binding's _scripts map under its class name.
                    binding._scripts.put(script.getClass().name, script)
                    try {
                        script.run()
                    } catch (Exception e) {
                        e.printStackTrace()
                        def errorOut = script?.getProperty('_error')
                        // The line number comes from the first stack frame belonging to this
                        // script's class, and is 0 when there is no such frame.
                        def line = (e.stackTrace.find{it.className == script.class.name }?.lineNumber ?: 0)
                        def sourceLines = source.readLines()
                        Command.error("[REVERSE] SCRIPT FAILED. RENDERING ERROR: [RESET] " + e.message)
                        errorOut << """<strong>Oops!</strong> ${script.class.name} has encountered errors. <br>
                                Found problem in line: [ ${line} ] <br>
                                ${e.message}<br><tt>"""
                        (Math.max(0,line-5)..Math.min(sourceLines.size()-1,line+5)).each {
                            errorOut << "${it == line-1 ? '-->' : '  '} ${sourceLines[it].escape()} <br>"
                        }
                        errorOut << """</tt><details><summary>Full stacktrace:</summary>
                                    ${e.stackTrace.join('<br>')}</details>"""
                    }
                    // Flushes the PrintWriter so everything the script printed reaches the
                    // underlying writer before it is returned.
                    pw.flush()
                    writer
                }

                /**
                 * Write the template document to a String.
                 */
                String toString() {
                    Writer sw = new StringBuilderWriter()
                    writeTo(sw)
                    sw.toString()
                }
            }
        }

        /**
         * Emits one out.print("""...""") GString in which <%= e %> becomes ${e}, <% code %> closes
         * the print and inlines code, ${...} passes through brace-balanced, double quotes are
         * escaped and line endings become \n. For example, "Hi <%= n %>!" becomes out.print("""Hi
         * ${ n }!""").
         */
        protected String parse(Reader reader) throws IOException {
            // mark and reset are needed for the one-character lookahead, so a reader without mark
            // support is wrapped.
            if (!reader.markSupported()) {
                reader = new BufferedReader(reader)
            }
            StringBuilderWriter sw = new StringBuilderWriter()
            startScript(sw)
            int c
            while ((c = reader.read()) != -1) {
                if (c == '<') {
                    // If '<' is not followed by '%', the '<' is written and the peeked character
                    // is pushed back.
                    reader.mark(1)
                    c = reader.read()
                    if (c != '%') {
                        sw.write('<')
                        reader.reset()
                    } else {
                        reader.mark(1)
                        c = reader.read()
                        if (c == '=') {
                            groovyExpression(reader, sw)
                        } else {
                            reader.reset()
                            groovySection(reader, sw)
                        }
                    }
                    continue
                }
                if (c == '$') {
                    reader.mark(1)
                    c = reader.read()
                    if (c != '{') {
                        sw.write('$')
                        reader.reset()
                    } else {
                        reader.mark(1)
                        // The reader is positioned just after "${", so processGSstring starts with
                        // one open brace already counted.
                        sw.write('${')
                        processGSstring(reader, sw)
                    }
                    continue
                }
                // Only the backslash is written here. Execution falls through to the final write,
                // which outputs the quote itself as \".
                if (c == '\"') {
                    sw.write('\\')
                }
                // With escapeBackslash set, a lone backslash is doubled so it prints literally,
                // while \$ stays as an escaped dollar.
                if (escapeBackslash && c == '\\') {
                    reader.mark(1)
                    c = reader.read()
                    if (c != '$') {
                        sw.write('\\\\')
                        reader.reset()
                    } else {
                        sw.write('\\$')
                    }
                    continue
                }
                // CR, LF and CRLF all become a single \n in the output.
                if (c == '\n' || c == '\r') {
                    if (c == '\r') {
                        // on Windows, "\r\n" is a new line. Detect this.
                        reader.mark(1)
                        c = reader.read()
                        if (c != '\n') {
                            // not a \r\n combo, so reset for the next call to read/mark
                            reader.reset()
                        }
                    }
                    sw.write('\n')
                    continue
                }
                sw.write(c)
            }
            endScript(sw)
            sw.toString()
        }

        private void startScript(StringBuilderWriter sw) {
            // Opens the triple-quoted print that the markup runs inside. groovySection closes it
            // and reopens it around each code section.
            sw.write('out.print("""')
        }

        private void endScript(StringBuilderWriter sw) {
            // Closes the final print and adds a generator marker comment.
            sw.write('""");\n')
            sw.write('\n/* Generated by SpaceportTemplateEngine */')
        }

        /**
         * Copies characters through up to the matching '}', with count starting at 1 for the brace
         * already consumed. An unbalanced expression copies through to the end of the input.
         */
        private void processGSstring(Reader reader, StringBuilderWriter sw) throws IOException {
            int c
            int count = 1
            while ((c = reader.read()) != -1) {
                sw.write(c)
                if (c == '{') {
                    count++
                } else if (c == '}') {
                    count--
                    if (count == 0) {
                        break
                    }
                }
            }
        }

        /**
         * A '%' that is not followed by '>' is written back, and then the character after it is
         * written too, unless it is a newline.
         */
        private void groovyExpression(Reader reader, StringBuilderWriter sw) throws IOException {
            int c
            sw.write('${')
            // `<%=` is now written as `${`; read the Groovy expression
            // until the closing `%>`. No string-awareness: a `%>` in a quoted
            // string ends the expression.
            while ((c = reader.read()) != -1) {
                if (c == '%') {
                    c = reader.read()
                    if (c == '>') {
                        break
                    }
                    sw.write('%')
                }
                // Strip newlines so the expression stays on one line.
                if (c != '\n' && c != '\r') {
                    sw.write(c)
                }
            }
            sw.write('}')
        }

        /**
         * Ends the current print with """);, copies the code as written up to "%>", and then
         * starts a new print on the next line.
         */
        private void groovySection(Reader reader, StringBuilderWriter sw) throws IOException {
            int c
            sw.write('""");')

            while ((c = reader.read()) != -1) {
                if (c == '%') {
                    c = reader.read()
                    if (c == '>') {
                        break
                    }
                    sw.write('%')
                }
                sw.write(c)
            }
            sw.write(';\nout.print("""')
        }
    }
}
