/*
 * Loads Groovy scripts from configured ignition directories into one shared GroovyClassLoader,
 * once per process. scan resolves each configured path, gathers the top-level .groovy files, sorts
 * them by name and parses them all before any code runs. Only then does a second pass call the
 * public static methods marked @Alert('on ignition'), passing each an empty Result. Parsed classes
 * accumulate in loadedClasses, and hasLoaded is set only when scan returns normally, so any
 * exception leaves it false.
 */
package spaceport.engineering

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.nio.file.Paths

import spaceport.Spaceport
import spaceport.bridge.Command
import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.Result

class IgnitionStore {
    static boolean hasLoaded = false
    static GroovyClassLoader classLoader
    static List<Class> loadedClasses = []

    /**
     * Scans every configured ignition directory, parses each .groovy file into a live Class,
     * and invokes any @Alert('on ignition') methods exactly once. Idempotent on re-invocation
     * — the second call is a no-op. Directories come from config.ignition.paths; each entry
     * resolves relative to spaceport root unless the configured string is an absolute path.
     *
     * A parse failure or a failing 'on ignition' method stops the scan with an exception.
     */
    static void scan() {
        if (hasLoaded) {
            Command.debug("IgnitionStore.scan() called after first load — ignition is one-shot, skipping.")
            return
        }
        // The parent is Spaceport's class loader, so ignition scripts can resolve the
        // application's own classes.
        classLoader = new GroovyClassLoader(Spaceport.classLoader)
        // A scan that failed before leaves its classes here; they belong to the old loader
        loadedClasses.clear()

        // Elvis treats a missing setting and an empty list alike, so both fall back to the single
        // relative path 'ignition'.
        def configured = (Spaceport.config.ignition?.paths ?: ['ignition']) as List
        List<File> dirs = []
        for (String pathPattern : configured) {
            File dir = resolvePath(pathPattern)
            if (!dir.exists()) {
                // Missing dir is not fatal.
                Command.debug("Ignition path does not exist (skipping): ${dir.absolutePath}")
                continue
            }
            if (!dir.isDirectory()) {
                Command.error("Ignition path is not a directory: ${dir.absolutePath}")
                continue
            }
            dirs << dir
        }

        if (dirs.isEmpty()) {
            Command.debug("No ignition directories found; nothing to load.")
            hasLoaded = true
            return
        }

        List<File> files = []
        for (File dir : dirs) {
            // listFiles returns null on an I/O error, and that directory is then skipped; only
            // direct children are taken, with no recursion into subdirectories.
            File[] listing = dir.listFiles()
            if (listing == null) continue
            for (File f : listing) {
                if (f.isFile() && f.name.endsWith('.groovy')) {
                    files << f
                }
            }
        }
        // Deterministic ordering by file name.
        files.sort { it.name }

        if (files.isEmpty()) {
            Command.debug("No ignition .groovy files found.")
            hasLoaded = true
            return
        }

        Command.printHeader("Igniting")
        for (File f : files) {
            try {
                Command.println("  [WHITE][BBLACK] " + f.name.replace(".groovy", "") + " [RESET]")
                // Parsing defines the class without running it, so a syntax error in one file
                // stops the scan before any 'on ignition' method has run.
                Class clazz = classLoader.parseClass(f)
                loadedClasses << clazz
            } catch (Exception ex) {
                // Fail fast on a broken ignition script.
                Command.error("Failed to parse ignition script: ${f.absolutePath}")
                throw new RuntimeException("IgnitionStore: failed to load ${f.name}", ex)
            }
        }

        // Second pass — honor @Alert('on ignition') methods; the first failure halts the chain.
        for (Class clazz : loadedClasses) {
            // getMethods includes inherited public methods, and Java gives them in no guaranteed
            // order, so several hooks in one class may run in any sequence.
            for (Method m : clazz.getMethods()) {
                Alert alert = m.getAnnotation(Alert.class)
                if (alert == null) continue
                if (alert.value() != 'on ignition') continue

                // Static-only — methods are invoked with a null receiver.
                if (!Modifier.isStatic(m.getModifiers())) {
                    Command.error("@Alert('on ignition') on ${clazz.name}.${m.name} must be static; skipping.")
                    continue
                }
                try {
                    // Empty Result is the "what triggered me" handle.
                    Result r = new Result([:])
                    // Each hook must take exactly one Result-compatible parameter; any other
                    // signature makes invoke throw, which the catch below turns into a halt.
                    m.invoke(null, r)
                } catch (Exception ex) {
                    Command.error("Ignition script ${clazz.name}.${m.name} threw during 'on ignition'.")
                    // Reflection wraps a hook's own exception in InvocationTargetException, so it
                    // is unwrapped to report the script's real failure.
                    Throwable cause = (ex instanceof InvocationTargetException && ex.cause != null) ? ex.cause : ex
                    throw new RuntimeException("IgnitionStore: ${clazz.name}.${m.name} failed during 'on ignition'", cause)
                }
            }
        }

        hasLoaded = true
        Command.success("Ignition complete.\n")
    }

    private static File resolvePath(String pathPattern) {
        // Strips a trailing "/*" and treats the rest as a single directory root;
        // relative paths resolve against spaceport root.
        String path = pathPattern
        if (path.endsWith("/*")) path = path.substring(0, path.length() - 2)
        File f = new File(path)
        if (f.isAbsolute()) return f
        return new File(Paths.get(Spaceport.config."spaceport root" as String, path).toString())
    }
}
