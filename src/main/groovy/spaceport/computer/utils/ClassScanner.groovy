/*
 * Gathers classes from three sources into one list: top-level classes found recursively under the
 * spaceport package on the thread's context class path, then SourceStore's loaded classes, then
 * IgnitionStore's when present.
 */
package spaceport.computer.utils

import com.google.common.reflect.ClassPath

import spaceport.engineering.IgnitionStore
import spaceport.engineering.SourceStore

class ClassScanner {
	public static def base_package = 'spaceport'

	static List<Class> getLoadedClasses() {
		List classes = []
		def loader = Thread.currentThread().getContextClassLoader()
		classes.addAll ClassPath.from(loader).getTopLevelClassesRecursive(base_package).toList().collect { item -> item.load() }

		classes.addAll(SourceStore.classLoader.loadedClasses)
		// IgnitionStore's loader can be absent, so it is checked before use, while SourceStore's
		// loader is read directly.
		if(IgnitionStore.classLoader != null) {
			classes.addAll IgnitionStore.classLoader.loadedClasses
		}

		return classes
	}
}
