/*
 * Builds a fresh class loader over the configured source-module paths, compiles every Groovy file
 * it finds, and then starts those modules through alerts. scan first tears down any earlier load:
 * it fires the deinitialize alerts, releases alert hooks, drops the old loader and clears
 * template, Launchpad and CouchHandler caches. It then rebuilds the class and include path lists,
 * parses each file, loads hooks and fires the initialize alerts. In debug mode, _init watches each
 * class path and reruns scan on a background thread whenever a file event arrives.
 */
package spaceport.engineering

import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.filefilter.IOFileFilter
import org.apache.commons.io.filefilter.TrueFileFilter

import spaceport.Spaceport
import spaceport.bridge.Command
import spaceport.computer.Alerts
import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.AnnotatedAlert
import spaceport.computer.alerts.results.Result
import spaceport.computer.memory.physical.CouchHandler
import spaceport.launchpad.Launchpad
import spaceport.launchpad.SpaceportTemplateEngine

class SourceStore {
	/**
	 * Set while a reload thread runs, so a burst of file events starts only one scan; events that
	 * arrive meanwhile are dropped, not queued.
	 */
	private static def reloading = new AtomicBoolean()
	static boolean hasLoaded = false
	static SpaceportClassLoader classLoader

	@Alert("on initialized")
	static def _init(Result r) {

		// This is only meant to be run in Debug Mode for Development
		if (!Spaceport.inDebugMode) return

		// Start Listening for File Changes
		for (p in Spaceport.config.'source modules'.'class paths') {
			new Beacon(Paths.get(p), { path, kind ->
				Command.debug( "Event: " + kind + " on " + path )
				if (reloading.compareAndSet(false, true)) {
					return Thread.start {
						// The 100 ms pause lets a burst of change events settle before the rescan
						// starts.
						Thread.sleep(100)
						scan()
						reloading.set(false)
					}
				}
			})
		}
	}

	/**
	 * Reentrant: after the first call, each run unloads everything from the previous run before
	 * loading again.
	 */
	static void scan() {

		// De-initialize source-modules for re-initialization
		if (hasLoaded) {
			Command.printHeader('Deinitializing Parts Store Modules')

			// Notify modules that they are being deinitialized
			Alerts.invoke("on deinitialize", [:])
			Alerts.invoke("on deinitialized", [:])
			// Hooks are released before the old loader is discarded, so no hook from the previous
			// classes outlives the teardown.
			AnnotatedAlert.releaseStaticHooks()

			// Clear the class loader
			classLoader.clearCache()
			SpaceportClassLoader.innerLoader = null
			classLoader = null

			// Clear the templating engine cache
			SpaceportTemplateEngine.templateCache.clear()

			// Flush All Assets from the Launchpad Cache
			Launchpad.clearAllElements()

			// Flush All Cache in CouchHandler
			CouchHandler.cachedDocuments.clear()
		}

		// Create a New inner class loader to get a pure instance
		classLoader = new SpaceportClassLoader()

		// Mark as loaded
		hasLoaded = true

		// Add any jar files from the stowaways configuration
		if (Spaceport.config.stowaways?.'jar urls') {
			for (URL jarUrl : Spaceport.config.stowaways.'jar urls') {
				classLoader.addURL(jarUrl)
				Command.debug( "Added stowaway JAR to GroovyClassLoader: ${jarUrl}" )
			}
		}
		
		// Load all paths from the configuration
		if (Spaceport.config.'source modules'.paths) {
			// Both lists are rebuilt from 'paths' on every scan, so stale entries vanish; these
			// are also the directories that _init watches.
			Spaceport.config.'source modules'.'class paths' = []
			Spaceport.config.'source modules'.'include paths' = []
			for (String path : Spaceport.config.'source modules'.paths) {
				def includeSubdirs = false

				if (path.endsWith('*')) {
					path = path.substring(0, path.length() - 1)
					includeSubdirs = true
				}

				if (path == '/') {  // reserved path for the spaceport root
					path = Spaceport.config.'spaceport root'
				}

				if (!new File(path).isAbsolute()) {
					path = Paths.get(Spaceport.config.'spaceport root', path).toString()
				}

				if (!Spaceport.config.'source modules'.'class paths'.contains(path))
					Spaceport.config.'source modules'.'class paths' << path

				if (!Spaceport.config.'source modules'.'include paths'.contains(path))
					Spaceport.config.'source modules'.'include paths' << path

				// Scan subdirectories if path ends with asterisk
				if (includeSubdirs) {
					Command.debug("Scanning for subdirectories in: " + path)
					// The filter accepts only directories, every level is descended, and the listing
					// also holds the starting directory itself, which the contains check skips
					// because it was already added.
					File[] directoryListing = FileUtils.listFilesAndDirs(new File(path), new IOFileFilter() {
								boolean accept(File file) {
									return file.isDirectory()
								}
								boolean accept(File dir, String name) {
									return false
								}
							}, TrueFileFilter.INSTANCE)
					Command.debug(directoryListing.toString())
					if (directoryListing != null) {
						for (File child : directoryListing) {
							if (child.isDirectory()) {
								if (!Spaceport.config.'source modules'.'include paths'.contains(child.getAbsolutePath())) {
									Command.debug( "Adding subdirectory to include paths: " + child.getAbsolutePath() )
									Spaceport.config.'source modules'.'include paths' << child.getAbsolutePath()
								}
							}
						}
					}
				}
			}
		}

		// Add all classpaths to the GroovyClassLoader
		for (String path : Spaceport.config.'source modules'.'class paths') {
			File dir = new File(path)
			classLoader.addClasspath(dir.getAbsolutePath())
		}

		// Load all files in path
		def errors = false

		for (String path : Spaceport.config.'source modules'.'include paths') {
			Command.printParagraph("Loading modules from: " + path)
			// The listing is not recursive, so only files directly inside each include path are
			// parsed; nested folders load only through the '*' expansion.
			File[] directoryListing = FileUtils.listFiles(new File(path), null, false)
			if (directoryListing != null) {
				for (File child : directoryListing) {
					if (FilenameUtils.getExtension(child.getName()) == 'groovy') {
						try {
							Command.print("  [WHITE][BBLACK] " + child.getName().replace('.groovy','') + " [RESET]")
							def parsed = classLoader.parseClass(child)
							if (!parsed) {
								Command.error("Failed to parse class: " + child.getName())
								errors = true
							}
						}   catch (LinkageError err) {
							Command.debug("*** Already Parsed!! ***")
						}   catch (Throwable any) {
							errors = true
							any.printStackTrace()
						}
					}
				}
			}
		}

		// Now Initialize the Library
		Command.println('\n\n')
		// Errors are only reported: hook loading and the initialize alerts still run with whatever
		// classes did parse.
		if (errors) {
			Command.error("Errors have occurred during initialization.\n")
		} else {
			Command.success("All modules were loaded successfully.\n")
		}

		// Load Alerts From Classes
		Command.println('')
		Command.printHeader('Initializing Parts Store Modules')
		// Hooks load only after every file is parsed, so the alerts below reach all modules, and
		// "on initialize" always fires before "on initialized".
		AnnotatedAlert.loadStaticHooks()

		// Invoke Alerts
		Alerts.invoke("on initialize", [:])
		Alerts.invoke("on initialized", [:])

		// Log Completion
		Command.println('\n')
		Command.success("All modules were initialized successfully.\n\n")
	}

}
