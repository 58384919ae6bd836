/*
 * Boots a server process from the command line: main dispatches on the first argument, and for
 * --start it parses options, loads a YAML or JSON config, deep-merges it over built-in defaults,
 * substitutes environment placeholders, validates the result, then connects to CouchDB and loads
 * stowaway JARs, ignition paths and source modules before starting the communications thread. The
 * merged config and the store map are static and shared across the process. getSpaceportRootFile,
 * getSpaceportFile and isInDebugMode read that shared state, so they give meaningful results only
 * after main has set config and the _debug flag. Option parsing is shared with --migrate, which
 * passes the parsed map to Migration.
 */
package spaceport

import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher

import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.NodeId
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.resolver.Resolver

import spaceport.bridge.Command
import spaceport.bridge.ConfigValidator
import spaceport.bridge.Migration
import spaceport.communications.CommunicationsArray
import spaceport.computer.memory.physical.CouchHandler
import spaceport.engineering.IgnitionStore
import spaceport.engineering.MetaClassEnhancements
import spaceport.engineering.SourceStore
import spaceport.engineering.Stowaways

class Spaceport {
 
    /**
     * Concurrent map shared across threads; main writes '_debug' here before the communications
     * thread starts.
     */
    static private final def store = new ConcurrentHashMap<String, Object>()
    static Map<String, Object> getStore() { return store }

    /**
     * Assigned in main even when the database is unreachable and the run continues, so its cookie
     * may be absent.
     */
    static CouchHandler main_memory_core // main database connection

    static def version
    /**
     * Starts empty, so with --no-manifest only the defaults and environment substitution shape the
     * final config.
     */
    static def config = [:]

    /**
     * Group 1 is the text between ${ and the first }, e.g. "${PORT:-8080}" yields "PORT:-8080", so
     * a fallback cannot itself contain a closing brace.
     */
    private static final def ENV_VAR_PATTERN = ~/\$\{([^}]+)\}/
    /**
     * Used with matches() on the unsubstituted string, so "${A}${B}" or "x${A}" fails and only a
     * lone placeholder with optional whitespace qualifies.
     */
    private static final def WHOLE_PLACEHOLDER_PATTERN = ~/\s*\$\{[^}]+\}\s*/
    /**
     * SnakeYAML's implicit resolver, used only to classify substituted text as bool, int, float or
     * null.
     */
    private static final Resolver SCALAR_RESOLVER = new Resolver()
    
    static ClassLoader classLoader 


    /**
     * Walks the list once, accepting flags in any order and at most one positional path, with
     * --no-manifest counting as that path; e.g. ['cfg.yml','--continue','--headless','{}'] gives
     * path 'cfg.yml', continue true, headless true and headlessValue '{}'. An empty list returns
     * the defaults with path null.
     */
    static Map parseOptions(List<String> rest) {
        def options = [path: null, 'continue': false, headless: false, headlessValue: null]
        int i = 0
        while (i < rest.size()) {
            String arg = rest[i]
            if (arg == '--continue') {
                options.'continue' = true
            }
            else if (arg == '--headless') {
                options.headless = true
                // --headless may carry an inline JSON payload
                if (i + 1 < rest.size() && !rest[i + 1].startsWith('--')) {
                    // Pre-incrementing consumes the payload so the i++ at the loop's end moves
                    // past it; a manifest path placed directly after --headless is therefore read
                    // as the payload.
                    options.headlessValue = rest[++i]
                }
            }
            else {
                // --no-manifest takes the place of the manifest path
                if (arg != '--no-manifest' && arg.startsWith('--')) {
                    throw new IllegalArgumentException("Unknown option '$arg'. See --help for more information.")
                }
                // A second positional argument is an error, so '--no-manifest cfg.yml' is
                // rejected.
                if (options.path != null) throw new IllegalArgumentException("Unexpected argument '$arg'. Only one manifest path is allowed.")
                options.path = arg
            }
            i++
        }
        options
    }

    /**
     * Parse the command options from {@code args} (dropping the leading command flag), or report the
     * error and halt.
     */
    private static Map parseOptionsOrExit(String ... args) {
        try {
            // The first element is the command flag such as --start, so it is dropped before
            // parsing.
            parseOptions(args.drop(1).toList())
        } catch (IllegalArgumentException e) {
            Command.error(e.message)
            // The process halts here, so callers only ever receive a parsed map.
            System.exit(1)
        }
    }

    /**
     * Either returns to let startup continue without a database or exits with status 1: --continue
     * proceeds with an error message, an interactive "Yes" proceeds, and a "No" or a
     * non-interactive run exits.
     */
    static void handleUnreachableDatabase(boolean continueAnyway) {
        if (continueAnyway) {
            Command.error("Main memory core is unreachable. Continuing without a database (--continue).")
            return
        }
        if (Command.isInteractive()) {
            if (Command.promptMultiInput("Continue without a database connection?", ["Yes", "No"]) == "Yes") return
        }
        else Command.error("Main memory core is unreachable. Pass --continue to run without a database.")
        Command.printHeader("Exiting Spaceport.")
        System.exit(1)
    }

    static void main(String ... args) throws Exception {

        // Read from the JAR manifest; getImplementationVersion returns null when the manifest does
        // not supply it.
        Spaceport.version = Spaceport.package.getImplementationVersion()

        if (args.length == 0) {
            Command.error("Must specify a valid command. Try --help or --start")
            return
        }

        if (args[0]=='--help') {
            Command.println("""
                    [MAGENTA][BOLD]  _   _ _ _      _/_  
                    _) /)(/( (-/)()/-/  
                      /       /               
                    [GRAY]v${version} by Dana Kowal, 2025[RESET][WHITE]
                       
                  [REVERSE] Usage [RESET][WHITE] spaceport --start [CYAN][path/to/port.config][WHITE] [GRAY][options][WHITE]
                          spaceport --start --no-manifest
                          spaceport --migrate (path/to/port.config|--no-manifest) [GRAY][options][WHITE]
                          spaceport --db (path/to/port.config)
                          spaceport --help 

                  [REVERSE] Options [RESET][WHITE]
                          --continue         keep running when the main memory core is unreachable
                                             (default: exit with status 1)
                          --headless [json]  never prompt; fail instead of waiting on a terminal.
                                             With --migrate, the JSON names the migration and
                                             supplies its inputs, e.g.
                                             '{"migration": "001-seed.groovy", "inputs": {"tenant": "acme"}}'
                                             Use @path/to/file.json to read the JSON from a file.

                  Without a terminal (systemd, cron, a pipe) output goes to stdout and every
                  prompt is an error, so pass --continue and/or --headless as needed.
                          
                          """)
            return
        }
        else if (args[0]=='--db') {
            Command.printHeader("Spaceport Database Console")
            Command.printBox("Not yet implemented. Exiting.")
            return
        } else if (args[0]=='--migrate') {
            def options = parseOptionsOrExit(args)
            if (!options.path) {
                Command.error("Must specify a path to the spaceport-config file, or specify --no-manifest.")
                System.exit(1)
            }
            Migration.runMigration( options.path, options )
            return
        } else if (args[0]=='--color') {
            Command.showColorCombinations()
            return
        } 
        
        else if (args[0]!='--start') {
            // Any first argument other than the recognised commands stops here before the banner
            // or config loading.
            throw new Exception("Invalid command. See --help for more information.")
        }

        Command.println("""
              [MAGENTA][BOLD]    _   _ _ _      _/_  
                _) /)(/( (-/)()/-/  
                  /       /               
                [GRAY]v${version} by Dana Kowal, 2026[RESET][WHITE]
              
              """)

        def options = parseOptionsOrExit(args)
        // Set before any prompt can occur, so handleUnreachableDatabase cannot block waiting on a
        // terminal.
        if (options.headless) Command.headless = true
        if (!options.path) {
            Command.error("Must specify a path to the spaceport-config file, or explicitly specify --no-manifest.")
            Command.error("Use --help for more information.")
            System.exit(1)
        }
        def path = options.path

        // With --no-manifest no file is read and config keeps its current value.
        if (path != "--no-manifest") {

            Yaml yaml = new Yaml()
            try {
                InputStream stream = new FileInputStream(new File(path))
                // JSON is accepted because the YAML loader parses JSON documents too. An empty file
                // loads as null and leaves only the defaults.
                config = stream.withCloseable { yaml.load(it) ?: [:] } as Map
            }
            catch (Exception e) {
                Command.error(e.message)
                throw new Exception("Failed to read spaceport-config. Ensure the file exists and is valid YAML or JSON, or use --start --no-manifest to skip.")
            }
        } 

        // Name and root come from the working directory; running in /srv/app gives name 'app' and
        // root '/srv/app'.
        def default_config = [
            'spaceport name': Paths.get(".").toAbsolutePath().normalize().getFileName().toString(),
            'spaceport root': Paths.get(".").toAbsolutePath().normalize().toString(),

            host: [
                port: 10000,
                address: '127.0.0.1'
            ],
            'memory cores': [
                main: [
                    type: 'couchdb',
                    address: 'http://127.0.0.1:5984',
                    'users database': 'users'
                ]
            ],
            logging: [
                enabled: false,
                path: 'log/'
            ],
            'source modules': [
                paths: [ 'modules/*' ]
            ],
            'static assets': [
                paths: [ '/assets/' : 'assets/*' ]
            ],
            stowaways: [
                enabled: true,
                paths: [ 'stowaways/*' ]
            ],
            ignition: [
                paths: [ 'ignition']
            ],
            launchpad: [
                concurrency: 16,
                perClientConcurrency: 2
            ],
            debug: true
        ]

        // Placeholders are substituted after merging, so values from both the file and the
        // defaults are resolved before validation sees them.
        config = deepMerge(default_config, config)
        config = replaceEnvVars(config)
        ConfigValidator.validate(config, path)

        MetaClassEnhancements.enhance()

        String sagan_quote = [
            'The cosmos is within us. We are made of star-stuff. \n   We are a way for the universe to know itself.',
            'Somewhere, something incredible is waiting to be known.',
            'For small creatures such as we the vastness is \n   bearable only through love.',
            'The nitrogen in our DNA, the calcium in our teeth, \n   the iron in our blood, the carbon in our apple pies were made in the \n   interiors of collapsing stars. We are made of starstuff.',
            'The beauty of a living thing is not the atoms that go into it, \n   but the way those atoms are put together.',
            'The universe seems neither benign nor hostile, \n   merely indifferent.',
            'We are like butterflies who flutter for a day and \n   think it is forever.',
            'The Earth is a very small stage in a vast cosmic arena.',
            'The sky calls to us. If we do not destroy ourselves, \n   we will one day venture to the stars.',
            'The universe is under no obligation to make sense to you.'
        ].random() 

        Command.printParagraph("[CYAN][BOLD]${sagan_quote} [RESET] [GRAY] \n  [CYAN]- Carl Sagan, Astrophysicist, 1934-1996")

        def db_address = config['memory cores'].main.address
        Command.printHeader("Initializing Storage")
        Command.println("""

                   _      /  _//
                  ( ()(/(/) (//_)  Time to relax.
                    @ $db_address

                """)
        // A missing cookie on the new handler is treated as an unreachable database.
        main_memory_core = new CouchHandler( db_address )
        
        if (!main_memory_core.cookie) handleUnreachableDatabase( options.'continue' as boolean )

        // check for debug mode
        if (config.debug=='true' || config.debug==true) {
            Spaceport.store['_debug'] = true
            Command.printHeader("[RED]WARNING")
            Command.printBox("""
            Debug mode is enabled. This may expose \n            sensitive information to the console and \n            client. When you are ready to deploy to\n            production, ensure debug mode is turned off.
            """)
        } else Spaceport.store['_debug'] = false

        Command.println("")
        Command.printHeader("Loading Stowaway JARs") 

        Stowaways.load()

        // Scan Ignition Paths
        IgnitionStore.scan()

        Command.printHeader("Fetching Parts Store Modules")
        SourceStore.scan()


        Command.printHeader("Initializing Communications Array")
        // Runs on its own thread, so main returns right after starting it.
        new Thread(new CommunicationsArray()).start()

    }


    /**
     * Resolve a file within the spaceport's root directory.
     * @return A File for the given path relative to the spaceport root
    */
    static File getSpaceportRootFile(String relativePath) {
        // Joins the configured root with the relative path, e.g. root '/srv/app' and 'assets/x'
        // give '/srv/app/assets/x'.
        def path = Paths.get(Spaceport.config['spaceport root'] as String, relativePath).toString()
        return new File(path)
    }

    static File getSpaceportFile(String relativePath) {
        // Nests under a directory named after the spaceport inside the root, e.g. '/srv/app' and
        // name 'app' give '/srv/app/app/<relativePath>'.
        def path = Paths.get(Spaceport.config['spaceport root'] as String, Spaceport.config['spaceport name'] as String, relativePath).toString()
        return new File(path)
    }

    static boolean isInDebugMode() {
        // Falls back to false when '_debug' has not been stored yet, such as before main sets it.
        return Spaceport.store._debug ?: false
    }


    /**
     * Recursively merges two maps, with the second map taking precedence.
     * Lists are replaced, not merged. Nested maps are merged recursively.
     */
    static Map deepMerge(Map base, Map override) {
        // Builds a new top-level map, but unmerged nested values are placed in it by reference
        // rather than copied.
        def result = [:]
        base.each { key, value ->
            if (override.containsKey(key)) {
                def baseValue = base[key]
                def overrideValue = override[key]
                
                if (baseValue instanceof Map && overrideValue instanceof Map) {
                    if (key == "paths") {
                        // Replace paths entirely, do not merge
                        result[key] = overrideValue
                    } else {
                        // Recursively merge maps
                        result[key] = deepMerge(baseValue, overrideValue)
                    }
                } else {
                    // Override value takes precedence (including lists)
                    result[key] = overrideValue
                }
            } else {
                // Keys only in base keep their value, so defaults fill gaps the config leaves.
                result[key] = value
            }
        }
        
        // Add any keys from override that aren't in base
        override.each { key, value ->
            if (!base.containsKey(key)) {
                // Base keys come first in the result, followed by keys only the override has, in
                // its order.
                result[key] = value
            }
        }
        
        return result
    }

    /**
     * Recurses through maps and lists, substituting only string values and never keys; keyPath is
     * built for error messages, e.g. 'host -> port' or 'stowaways -> paths[0]'.
     */
    static def replaceEnvVars(def obj, String keyPath = '') {
        if (obj instanceof Map) {
            return obj.collectEntries { key, value ->
                def childPath = keyPath ? "${keyPath} -> ${key}".toString() : key as String
                [ (key): replaceEnvVars(value, childPath) ]
            }
        } else if (obj instanceof List) {
            return obj.withIndex().collect { value, int i -> replaceEnvVars(value, "${keyPath}[${i}]") }
        } else if (obj instanceof String) {
            def matcher = ENV_VAR_PATTERN.matcher(obj)
            StringBuffer result = new StringBuffer()
            while (matcher.find()) {
                String expression = matcher.group(1)
                // The first ':-' splits name from fallback: "${PORT:-8080}" gives PORT and '8080',
                // "${PORT}" gives no fallback, and "${X:-}" falls back to an empty string.
                int separator = expression.indexOf(':-')
                String varName = (separator >= 0 ? expression.substring(0, separator) : expression).trim()
                String fallback = separator >= 0 ? expression.substring(separator + 2) : null
                String envValue = System.getenv(varName)
                if (envValue == null) {
                    if (fallback == null) {
                        // An unset variable without a fallback aborts startup, naming the key path
                        // that needs it.
                        throw new Exception("Environment variable '${varName}' is not set, but is required by the spaceport-config key '${keyPath}'. Set the variable, or supply a default with \${${varName}:-fallback}.")
                    }
                    Command.error("Environment variable '${varName}' is not set; falling back to '${fallback}' for spaceport-config key '${keyPath}'.")
                    envValue = fallback
                }
                // quoteReplacement keeps any $ or \ in the value literal instead of being read as
                // group references.
                matcher.appendReplacement(result, Matcher.quoteReplacement(envValue))
            }
            matcher.appendTail(result)
            String substituted = result.toString()
            // A string that is solely a placeholder takes the resolved value's type, so a numeric
            // default reaches the Spaceport as a number rather than text. Anything else stays text.
            if (substituted.trim() && WHOLE_PLACEHOLDER_PATTERN.matcher(obj).matches()) {
                return resolveScalar(substituted.trim())
            }
            return substituted
        }
        return obj
    }

    private static def resolveScalar(String value) {
        // Passing true for implicit lets the resolver infer the tag from the text alone, as for an
        // unquoted YAML scalar.
        Tag tag = SCALAR_RESOLVER.resolve(NodeId.scalar, value, true)
        if (tag in [Tag.BOOL, Tag.INT, Tag.FLOAT, Tag.NULL]) {
            // Reparsing converts the text to its YAML value, e.g. 'true' to Boolean, '3.5' to a
            // double and '~' to null; other tags, such as timestamps, stay as strings.
            return new Yaml().load(value)
        }
        return value
    }

}
