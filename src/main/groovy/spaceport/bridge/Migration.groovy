/*
 * Runs one Groovy migration script from the command line. runMigration loads the YAML manifest
 * unless it is "--no-manifest", merges it over built-in defaults, fills in environment variables
 * and validates the result. It then connects the main CouchDB core, loads stowaway JARs, scans
 * ignition and calls each closure in procedures in turn. The only procedure, chooseMigration,
 * lists the .groovy files in the migrations directory, picks one with pickMigration and runs it
 * with GroovyScriptEngine. The headless spec stored on the instance supplies both the migration
 * name and the script's inputs, and caught procedure failures and completion both end the JVM
 * through System.exit.
 */
package spaceport.bridge

import groovy.json.JsonSlurper

import java.nio.file.Paths

import org.yaml.snakeyaml.Yaml

import spaceport.Spaceport
import spaceport.computer.memory.physical.CouchHandler
import spaceport.computer.memory.virtual.Cargo
import spaceport.engineering.IgnitionStore
import spaceport.engineering.MetaClassEnhancements
import spaceport.engineering.Stowaways

import sun.misc.Signal

class Migration {
    
    /**
     * Only decides whether the INT handler below is installed, because that handler shells out to
     * /bin/sh and stty.
     */
    def isWindows = System.getProperty("os.name").toLowerCase().contains("windows")
    def config = [:]

    // Headless spec: names the migration to run and the inputs handed to it.
    //   --headless '{"migration": "003-x.groovy", "inputs": {"reset": true}}'
    Map headless = [:]

    /**
     * A Groovy map literal keeps insertion order, so procedures run in the order listed, each
     * under a header named by its key.
     */
    def procedures = [
        "Choose Migration": { chooseMigration() }
    ]

    Migration() {}

    static def runMigration(def manifest, Map options = [:]) {

        def inst = new Migration()
        // Sets a static flag on Command, so it affects every later Command call in this JVM, not
        // just this instance.
        if (options.headless) {
            Command.headless = true
        }
        // A bad spec exits with code 1 before any config, database or stowaway work starts.
        try {
            inst.headless = parseHeadlessSpec(options.headlessValue as String)
        } catch (IllegalArgumentException e) {
            Command.error(e.message)
            System.exit(1)
        }
        Spaceport.store._debug = true

        // In interactive POSIX sessions, Ctrl-C resets terminal settings from /dev/tty, prints an
        // abort line and exits with code 0.
        if(!inst.isWindows) {
            if (Command.isInteractive()) {
                Signal.handle(new Signal("INT")) { signal ->
                    Runtime.getRuntime().exec(["/bin/sh", "-c", "stty sane < /dev/tty"] as String[]).waitFor()
                    Command.println()
                    Command.println(Command.ansiControlCodes["CLEAR_LINE"])
                    Command.println(Command.ansiControlCodes["CLEAR_LINE"] + "Exiting CLI. [REVERSE] Mission aborted [RESET]")
                    Command.println(Command.ansiControlCodes["CLEAR_LINE"])
                    System.exit(0)
                }
            }
        }

        Command.println("""
                [MAGENTA][BOLD]    _   _ _ _      _/_  
                  _) /)(/( (-/)()/-/  
                    /       /               
                  [GRAY]v${Spaceport.version} by Alex Example, 2025[RESET][WHITE]
                """)

        Command.printHeader("Spaceport Migration Program")

        def path = manifest

        // With "--no-manifest", Spaceport.config is not read from disk, so the merge below starts
        // from whatever it already holds.
        if (path != "--no-manifest") {
            Yaml yaml = new Yaml()
            try {
                InputStream inputStream = new FileInputStream(new File(path))
                Spaceport.config = inputStream.withCloseable { yaml.load(it) ?: [:] } as Map
            } catch (Exception e) {
                Command.error(e.message)
                throw new Exception("Failed to read spaceport-config. Ensure the file exists and is valid YAML or JSON, or use --migrate --no-manifest to skip.")
            }
        }

        // Name and root come from the working directory: running from /srv/app gives name "app"
        // and root "/srv/app".
        def default_config = [
            "spaceport name": Paths.get(".").toAbsolutePath().normalize().getFileName().toString(),
            "spaceport root": Paths.get(".").toAbsolutePath().normalize().toString(),
            "host": [
                "port": 10000,
                "address": "127.0.0.1"
            ],
            "memory cores": [
                "main": [
                    "type": "couchdb",
                    "address": "http://127.0.0.1:5984",
                    "users database": "users"
                ]
            ],
            "logging": ["enabled": true, "path": "log/"],
            "source modules": ["paths": ["modules/*"]],
            "static assets": ["paths": ["/assets/": "assets/*"]],
            "stowaways": ["enabled": true, "paths": ["stowaways/*"]],
            "ignition": ["paths": ["ignition"]],
            "launchpad": ["concurrency": 16, "perClientConcurrency": 2],
            "debug": true
        ]

        // Merging comes before environment substitution and validation, so the validator sees the
        // defaulted values.
        Spaceport.config = Spaceport.deepMerge(default_config, Spaceport.config)
        Spaceport.config = Spaceport.replaceEnvVars(Spaceport.config)

        ConfigValidator.validate(Spaceport.config, path)

        MetaClassEnhancements.enhance()

        def db_address = Spaceport.config."memory cores".main.address
        Spaceport.main_memory_core = new CouchHandler(db_address)

        // A missing cookie is taken to mean the database could not be reached, and the --continue
        // option decides what happens next.
        if (!Spaceport.main_memory_core.cookie) {
            Spaceport.handleUnreachableDatabase(options.continue as boolean)
        }

        Command.printHeader("Loading Stowaway JARs")

        Stowaways.load()

        IgnitionStore.scan()

        // Any failure exits before the completion header is printed.
        try {
            // IllegalArgumentException and IllegalStateException print only their message, while
            // any other exception also prints a stack trace; all three exit with code 1.
            for (def procedure: inst.procedures.entrySet()) {
                Command.printHeader(procedure.key)
                procedure.value.call()
                Command.println()
            }
        }
        catch (IllegalArgumentException e) {
            Command.error(e.message)
            System.exit(1)
        }
        catch (IllegalStateException e) {
            Command.error(e.message)
            System.exit(1)
        }
        catch (Exception e) {
            Command.error("Migration failed: ${e.message}")
            e.printStackTrace()
            System.exit(1)
        }

        Command.printHeader("Migration complete. Generating report.")

        // Exit code 0 is reached only when every procedure returned normally.
        System.exit(0)
    }

    // ── headless helpers ───────────────────────────────────────────────────

    // Parse the --headless JSON object: {"migration": "...", "inputs": {...}}.
    // Accepts inline JSON or @/path/to/spec.json.
    static Map parseHeadlessSpec(String value) {
        // Null or blank input gives an empty map, so headless.migration and headless.inputs are
        // null later and selection falls back to prompting.
        if (value == null || value.trim() == "") return [:]

        def text = value.trim()
        // A leading "@" names a file, so "@spec.json" is read relative to the working directory.
        if (text.startsWith("@")) {
            def file = new File(text.substring(1))
            if (!file.isFile()) {
                throw new IllegalArgumentException("--headless file not found: ${file}")
            }
            text = file.text
        }

        def parsed = null
        try {
            // Parse failures are rethrown as IllegalArgumentException, which runMigration turns
            // into an error message and exit code 1.
            parsed = new JsonSlurper().parseText(text)
        } catch (Exception e) {
            throw new IllegalArgumentException("--headless value is not valid JSON: ${e.message}")
        }
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("--headless value must be a JSON object, e.g. {\"migration\": \"001-seed.groovy\", \"inputs\": {}}")
        }
        // "inputs" may be absent, and only a present value that is not an object is rejected.
        if (parsed.inputs != null && !(parsed.inputs instanceof Map)) {
            throw new IllegalArgumentException("--headless \"inputs\" must be a JSON object")
        }
        return parsed as Map
    }

    // Resolve the migration to run: `requested` if given, the single
    // migration if only one exists and we can't prompt, else ask.
    static String pickMigration(List<String> names, String requested) {
        // The requested name must match a file name exactly, including the .groovy extension.
        if (requested) {
            if (!names.contains(requested)) {
                throw new IllegalArgumentException("Migration '${requested}' not found. Available: ${names.join(', ')}")
            }
            return requested
        }
        // A lone migration is picked automatically only when there is no interactive terminal;
        // interactive sessions are always prompted, even for one file.
        if (!Command.isInteractive() && names.size() == 1) {
            return names[0]
        }
        return Command.promptMultiInput("Choose a migration:", names)
    }

    def chooseMigration() {

        def path = null
        // Uses "migrations.path" from the config if it is set, otherwise "migrations".
        if(Spaceport.config.migrations?.path) {
            path = Spaceport.config.migrations.path
        }
        else {
            path = "migrations"
        }

        // Resolve relative paths against the spaceport root
        if(!(new File(path).isAbsolute())) {
            // With root "/srv/app" and path "migrations", this gives "/srv/app/migrations".
            path = Paths.get(Spaceport.config."spaceport root", path).toString()
        }
        File directory = new File(path)
        if(!directory.isDirectory()) {
            throw new IllegalArgumentException("Migrations directory not found: ${path}")
        }
        // listFiles does not recurse, so only top-level .groovy files count, and sorting by name
        // lists prefixed files such as 001-, 002- in order.
        def migrationFiles = directory.listFiles().findAll { file ->
            file.name.endsWith('.groovy')
        }.sort { a, b ->
            a.name <=> b.name
        }
        def names = migrationFiles.collect { file -> file.name }
        if(!names) {
            throw new IllegalArgumentException("No migrations found in ${path}.")
        }

        def migration = pickMigration(names, headless.migration as String)

        Command.startOperation(migration, "Running migration...", "RED")
        // The engine is rooted at the migrations directory, so the chosen file is run by its bare
        // name.
        def engine = new GroovyScriptEngine(path)
        // Variables handed to the migration script
        def binding = [
            report: new Cargo(),
            inputs: (headless.inputs ?: [:]) as Map,
            interactive: Command.isInteractive()
        ]
        engine.run(migration, binding as Binding)

        // Logged after the run, so any variables the script assigned into the binding show up too.
        Command.debug(binding.toString())
        
        Command.endOperation(migration)

    }

}
