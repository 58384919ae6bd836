/*
 * Groovy inner class loader that hands class lookup and parsing to a SpaceportClassLoader,
 * recording its creation time and registering itself in a shared map.
 */
package spaceport.engineering

import groovy.transform.CompileStatic
import org.codehaus.groovy.control.CompilationFailedException

class SpaceportInnerLoader extends GroovyClassLoader.InnerLoader {
    static def innerLoaders = [:]

    SpaceportClassLoader delegate
    long timeStamp

    public SpaceportInnerLoader(SpaceportClassLoader delegate) {
        super(delegate)
        this.delegate = delegate
        timeStamp = System.currentTimeMillis()
        // Each new loader is keyed in the static map with an empty list.
        innerLoaders.put(this, [])
    }

    @Override
    @CompileStatic // Calls the protected findLoadedClass directly, which Java 17 refuses to reflection
    Class loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript, boolean resolve) throws ClassNotFoundException, CompilationFailedException {
        Class c = findLoadedClass(name)

        // Classes already defined by this loader win; every other lookup goes to the delegate.
        if (c == null) return delegate.loadClass(name, lookupScriptFiles, preferClassOverScript, resolve)
        else return c
    }

    @Override
    Class parseClass(GroovyCodeSource codeSource, boolean shouldCache) throws CompilationFailedException {
        // Parsing goes through the delegate, so the resulting classes are defined there rather
        // than here.
        return delegate.parseClass(codeSource, shouldCache)
    }
}
