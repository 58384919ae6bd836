/*
 * Compiles Groovy sources and puts every compiled class into one inner loader that all instances
 * share. parseClass memoizes classes in sourceCache, keyed by source name. When a compile fails
 * with a duplicate class definition, it tries to recover the class that is already defined,
 * checking the class cache, then this loader's loaded classes, then the inner loader. loadClass
 * and isSourceNewer prefer classes already loaded over compiling again. clearCache empties both
 * caches and unregisters the cleared classes from the Groovy runtime.
 */
package spaceport.engineering

import java.security.AccessController
import java.security.PrivilegedAction
import java.security.ProtectionDomain

import org.codehaus.groovy.control.CompilationFailedException
import org.codehaus.groovy.control.CompilationUnit
import org.codehaus.groovy.control.MultipleCompilationErrorsException
import org.codehaus.groovy.control.SourceUnit
import org.codehaus.groovy.runtime.InvokerHelper
import org.codehaus.groovy.runtime.memoize.ConcurrentCommonCache

import spaceport.Spaceport
import spaceport.bridge.Command

/**
 * Groovy class loader that compiles each source only once and hands compiled classes to a shared inner loader.
 */
class SpaceportClassLoader extends GroovyClassLoader{

    /**
     * Static, so once createCollector has set it, every instance defines its compiled classes in
     * this same loader.
     */
    static SpaceportInnerLoader innerLoader

    SpaceportClassLoader(){
        // The parent is Spaceport's class loader, so classes this loader cannot find itself are
        // looked up there first.
        super(Spaceport.classLoader)
        Command.debug("SpaceportClassLoader created with parent: ${Spaceport.classLoader?.class?.name ?: 'null'}")
    }

    /**
     * Prints the current call stack by throwing and catching an exception, then returns the void
     * result of printStackTrace, which is null.
     */
    static crash(){
        try{
            throw new Exception("Show Stacktrace.")
        } catch(Exception e){
            return e.printStackTrace()
        }
    }

    @Override
    protected boolean isSourceNewer( URL source, Class cls ) {
        // A class that is already loaded is never recompiled.
        if( this.loadedClasses.contains(cls) )
            return false
        // Returning true makes the superclass treat the source as changed and compile it from the
        // file.
        Command.debug("First Time Loading " + cls.getName())
        return true
    }

    @Override
    protected ClassCollector createCollector( CompilationUnit unit, SourceUnit su ) {
        // All compiled classes are defined in one shared inner loader, created on first use.
        GroovyClassLoader delegate = this
        if(innerLoader==null)
            // The inner loader is created inside a privileged block and wraps this loader as its
            // delegate, so later compilations reuse it instead of making a new one.
            innerLoader = AccessController.doPrivileged( new PrivilegedAction<SpaceportInnerLoader>() {
                public SpaceportInnerLoader run() {
                    return new SpaceportInnerLoader( delegate )
                }
            })
        return new ClassCollector( innerLoader, unit, su )
    }

    private Class<?> defineClass1(String name, byte[] b, int off, int len, ProtectionDomain cl,
                                  String source) {
        return null
    }

    @Override
    void clearCache(){
        // clearAll returns the removed name-to-class entries, which the loop below needs in order
        // to unregister each class.
        Map clearedClasses = classCache.clearAll()
        sourceCache.clear()
        for(Map.Entry entry in clearedClasses.entrySet()){
            InvokerHelper.removeClass(entry.value) // Drop the runtime's class info for each cleared class.
        }
    }

    @Override
    protected Class<?> findClass(String name){
       return super.findClass(name)
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve){
        // A name in classCache is resolved by searching loadedClasses for an exact name match. If
        // nothing matches, the lookup falls through to normal delegation.
        if(this.classCache.containsKey(name)){
            for(def loadedClass in this.loadedClasses){
                if(loadedClass.name == name)
                    return loadedClass
            }
        }
        return super.loadClass(name, resolve)
    }

    @Override
    Class loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript, boolean resolve) throws ClassNotFoundException, CompilationFailedException {
        return super.loadClass(name, lookupScriptFiles, preferClassOverScript, resolve)
    }

    @Override
    Class parseClass(File file){
        try{
            // Every failure is logged and turned into null, so callers must check the result. A
            // LinkageError is logged only as already parsed.
            return this.parseClass(new GroovyCodeSource(file))
        } catch(LinkageError e){
           Command.debug("*** Already Parsed ***")
        }
        catch(MultipleCompilationErrorsException e){
            e.printStackTrace()
        } catch(CompilationFailedException e){
            e.printStackTrace()
        } catch(Exception e){
            e.printStackTrace()
        }
        return null
    }
    @Override
    Class parseClass(GroovyCodeSource codeSource) throws CompilationFailedException{
        return parseClass(codeSource, codeSource.isCachable())
    }
    @Override
    Class parseClass(final GroovyCodeSource codeSource, boolean shouldCacheSource) throws CompilationFailedException
    {
        if(codeSource.name.contains('_ghtml')){ // GHTML sources are parsed without caching the source
            String cacheKey = genSourceCacheKey(codeSource)
            // With false as the last argument, getAndPut returns an entry that is already cached
            // but does not store the new class. GHTML sources are therefore compiled again on each
            // call.
            return (sourceCache as ConcurrentCommonCache).getAndPut(cacheKey, { key -> super.parseClass(codeSource, false) }, false)
        }
        
        String cacheKey = genSourceCacheKey(codeSource)
        // Passing true stores the result, so each source name is compiled at most once until
        // clearCache runs.
        return (sourceCache as ConcurrentCommonCache).getAndPut(cacheKey, { key ->
            try {
                return super.parseClass(codeSource, true)
            } catch(LinkageError e) {
                // LinkageError means class is already loaded - try to get from cache
                return super.getClassCacheEntry(cacheKey)
            } catch(Throwable e) {
                // Look through the cause chain for a duplicate class definition
                Throwable current = e
                boolean isLinkageError = false
                String duplicationMessage = null

                // Walks the cause chain and stops at the first LinkageError or message naming a
                // duplicate class. For example, a compile error whose cause is a LinkageError is
                // treated as a duplicate.
                while(current != null) {
                    if(current instanceof LinkageError) {
                        isLinkageError = true
                        duplicationMessage = current.message
                        break
                    }
                    String msg = current.message
                    String str = current.toString()
                    if(msg?.contains('duplicate class definition') || str?.contains('duplicate class definition')) {
                        isLinkageError = true
                        duplicationMessage = msg ?: str
                        break
                    }
                    current = current.cause
                }

                if(isLinkageError) {
                    // First check this loader's class cache
                    def clazz = super.getClassCacheEntry(cacheKey)
                    if(clazz) {
                        return clazz
                    }
                    // Otherwise look for an already loaded class with the duplicated name
                    String className = extractDuplicateClassName(duplicationMessage)
                    if(className) {
                        for(Class loaded : this.loadedClasses) {
                            if(loaded.name == className) {
                                return loaded
                            }
                        }
                        // Also check innerLoader if it exists
                        if(innerLoader != null) {
                            for(Class loaded : innerLoader.loadedClasses) {
                                if(loaded.name == className) {
                                    return loaded
                                }
                            }
                        }
                    }
                    // Not found: log and return null instead of throwing
                    Command.error("Failed to recover duplicate class definition: ${cacheKey} - ${duplicationMessage}")
                    // Null is returned rather than thrown, so a caller gets no class and no
                    // exception for a duplicate that cannot be recovered.
                    return null
                }
                Command.error("Failed to parse class: ${cacheKey} - ${e.message}")
                // Errors that are not duplicates go back to the caller after logging.
                throw e
            }
        }, true )
    }
    
    private String genSourceCacheKey(final GroovyCodeSource codeSource){
        // The key is only the source name, so two sources with the same name share one cache
        // entry.
        return codeSource.name
    }

    @Override
    protected Class getClassCacheEntry(String name){
        return super.getClassCacheEntry(name)
    }
    static String extractDuplicateClassName(String message) {
        if(!message) {
            return null
        }
        // The class name stops at the first character that is not a word character, '$', '.' or
        // '/'. For example, 'duplicate class definition for name: "a/b/C"' captures a/b/C, which
        // becomes a.b.C.
        def matcher = message =~ /duplicate class definition for\s+(?:name:\s*\")?([\w$.\/]+)/
        if(!matcher.find()) {
            return null
        }
        String className = matcher.group(1).replace('/', '.')
        // Trailing dots are stripped, so "a.B." becomes "a.B". A name made only of dots ends
        // empty, and null is returned.
        while(className.endsWith('.')) {
            className = className[0..-2]
        }
        return className ?: null
    }
}
