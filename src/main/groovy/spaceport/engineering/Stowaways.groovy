/*
 * Extends the program's classpath with JAR files found under the configured directories. load()
 * sets a base classloader in Spaceport.classLoader if none exists and checks the stowaways config.
 * It then runs scanForJars once per configured path and passes the combined list to loadJarFiles.
 * loadJarFiles wraps the current Spaceport.classLoader in a URLClassLoader over those JARs and
 * stores it back. A missing directory is tolerated only under the exact default path list, and a
 * missing or non-directory path otherwise ends the process.
 */
package spaceport.engineering

import java.nio.file.Paths

import spaceport.Spaceport
import spaceport.bridge.Command

/**
 * Loads JAR files from configured directories into a persistent classloader.
 * Stowaways are optional plugins that add functionality beyond the core.
 */
class Stowaways {

    /**
     * Loads stowaway JARs from configured paths into the global classloader.
     *
     * Reads configuration from Spaceport.config.stowaways.paths.
     * Scans each directory for JAR files and loads them into a URLClassLoader.
     *
     * If stowaways are disabled or paths are not configured, logs and returns.
     * If a configured directory does not exist, fails unless the paths are exactly the default ['stowaways/*'].
     */
    static void load() {
        // Initialize classLoader if not already set
        if (Spaceport.classLoader == null) {
            // Falls back to the loader of this class when the thread has no context loader, so
            // loadJarFiles later has a parent to wrap.
            Spaceport.classLoader = Thread.currentThread().contextClassLoader ?: Stowaways.classLoader
            Command.debug("Initialized base classLoader: ${Spaceport.classLoader.class.name}")
        }

        // The ?. operator makes a config with no stowaways section count as disabled, and the base
        // loader set above stays in place.
        if (!Spaceport.config.stowaways?.enabled) {
            Command.debug("Stowaways are disabled in configuration.")
            return
        }

        if (!Spaceport.config.stowaways?.paths) {
            Command.debug("No stowaway paths defined in configuration.")
            return
        }

        // Only allow silent failure if using the exact default configuration
        def isDefaultConfig = Spaceport.config.stowaways.paths == ['stowaways/*']

        def jarFiles = []

        // Results are joined in config order, so a JAR reached by two patterns (say a directory
        // and its recursive parent) is listed twice.
        for (String pathPattern in Spaceport.config.stowaways.paths) {
            jarFiles.addAll(scanForJars(pathPattern, isDefaultConfig))
        }

        loadJarFiles(jarFiles, isDefaultConfig)
    }

    /**
     * Scans for JARs in path, supporting optional trailing '*' for recursive subdirectories.
     *
     * Supports relative and absolute paths. Relative paths are resolved against
     * the Spaceport root directory from config.'spaceport root'.
     *
     * Examples:
     * - dirs/only          -> scan only dirs/only
     * - dirs/only*         -> scan dirs/only and all subdirectories recursively
     * - /abs/dirs/only     -> scan absolute path /abs/dirs/only
     *
     * @param pathPattern Directory path, optionally ending with '*' for recursive scan
     * @param isDefaultConfig Whether to tolerate missing directory
     * @return List of File objects found during scan
     */
    private static List<File> scanForJars(String pathPattern, boolean isDefaultConfig) {
        String path = pathPattern
        boolean includeSubdirs = false

        // Check for trailing '*' marker for recursive scanning
        if (path.endsWith('*')) {
            path = path.substring(0, path.length() - 1)  // Remove the trailing '*'
            includeSubdirs = true
        }

        // Resolve relative paths against Spaceport root
        if (!new File(path).isAbsolute()) {
            // For example, root '/srv/app' and 'stowaways/' resolve to '/srv/app/stowaways'.
            path = Paths.get(Spaceport.config.'spaceport root' as String, path).toString()
        }

        File dir = new File(path)

        if (!dir.exists()) {
            // Only a missing path is forgiven for the default config; an existing non-directory
            // path still exits below.
            if (isDefaultConfig) {
                Command.debug("Default stowaway directory does not exist: ${path}")
                return []
            } else {
                Command.error("Stowaway directory does not exist: ${path}")
                // Exiting here means no partial set of JARs is ever loaded when a custom path is
                // wrong.
                System.exit(1)
            }
        }

        if (!dir.isDirectory()) {
            Command.error("Stowaway path is not a directory: ${path}")
            System.exit(1)
        }

        List<File> files = []

        if (includeSubdirs) {
            Command.debug("Scanning recursively for JARs in: ${path}")
            // Directories are walked but never collected, and the '.jar' match ignores case, so
            // 'Lib.JAR' is included.
            dir.eachFileRecurse { file ->
                if (file.isFile() && file.name.toLowerCase().endsWith('.jar')) {
                    files << file
                }
            }
        } else {
            Command.debug("Scanning for JARs in: ${path}")
            // Non-recursive mode looks only at direct children, so JARs in subfolders are skipped.
            dir.eachFile { file ->
                if (file.isFile() && file.name.toLowerCase().endsWith('.jar')) {
                    files << file
                }
            }
        }

        return files
    }

    /**
     * Loads JAR files into a persistent URLClassLoader and sets it as the classLoader.
     *
     * Creates a URLClassLoader with the parent being the current classLoader in
     * Spaceport, then updates Spaceport classLoader for use by command invocations.
     *
     * If jarFiles is empty, reports that no stowaways were found and returns.
     *
     * @param jarFiles List of JAR files to load
     * @param isDefaultConfig Whether the paths are the default 'stowaways/*' configuration
     */
    private static void loadJarFiles(List<File> jarFiles, boolean isDefaultConfig) {
        // With no JARs, Spaceport.classLoader stays the base loader and 'jar urls' is not written.
        if (jarFiles.isEmpty()) {
            Command.printParagraph("No stowaway JARs found.")
            return
        }

        Command.printParagraph("Found ${jarFiles.size()} stowaway JAR(s) to load.")

        // Collect URLs and store in config
        def urls = jarFiles.collect { it.toURI().toURL() } as URL[]
        // Replaces any earlier 'jar urls' value, so it holds only the JARs from this call.
        Spaceport.config.stowaways.'jar urls' = urls

        // Create a persistent URLClassLoader with the base classLoader as parent
        ClassLoader parentLoader = Spaceport.classLoader
        // The new loader consults the previous loader first for each class, so a JAR class that is
        // already visible to the parent is loaded from the parent. Each call stacks another layer
        // on whatever loader is current.
        Spaceport.classLoader = new URLClassLoader(urls, parentLoader)

        Command.debug("Created URLClassLoader with ${jarFiles.size()} JARs, parent: ${parentLoader.class.name}")

        for (File jarFile in jarFiles) {
            Command.debug("Loaded JAR: ${jarFile.absolutePath}")
        }
        Command.printParagraph("Stowaway JARs loaded into persistent classloader.")
    }
}
