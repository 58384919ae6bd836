/*
 * Reflectively wraps public static @Alert methods from classes that ClassScanner reports into
 * AnnotatedAlerts kept in the shared staticHooks list, ordered by descending priority. buzz
 * invokes the wrapped method with the trigger context. dispose clears the method and sets disabled
 * so later buzzes return early. releaseStaticHooks disposes every hook and empties the list.
 */
package spaceport.computer.alerts

import java.lang.reflect.Method
import java.lang.reflect.Modifier

import spaceport.bridge.Command
import spaceport.computer.utils.ClassScanner

/**
 * An alert which calls a static method annotated with {@code @Alert}.
 */
class AnnotatedAlert extends AlertType {
    /**
     * loadStaticHooks appends without clearing, so loading twice without releaseStaticHooks in
     * between hooks each method twice.
     */
    public static staticHooks = []
    
    def className
    def methodName
    
    def disabled = false
    
    // the method this gets called on
    Method m
    
    AnnotatedAlert(hookString, int priority, className, methodName, boolean passive = false) {
        super(hookString, priority, passive)
        this.className = className
        this.methodName = methodName
    }
    
    static releaseStaticHooks() {
        for (AnnotatedAlert h : staticHooks) {
            h.dispose()
        }
        staticHooks.clear()
    }
    
    /**
     * Load statically defined alert handlers.
     * These are Java/Groovy methods with the {@code @Alert} annotation
     * on which this alert gets called. Example annotation:
     * <pre>
     * {@code @Alert}(value = "PLAYER_DEATH", priority = 10)
     * public static void playerDied(Event e){
     *     // what to do on player death
     * }
     * </pre> 
     * 
     */
    static loadStaticHooks() {
        def loadedClasses = ClassScanner.getLoadedClasses()
        
        for(Class c : loadedClasses) {
            for(Method m : c.getMethods()) {
                if (m.isAnnotationPresent(Alert.class) && Modifier.isStatic(m.getModifiers())) {
                     Alert annotation = m.getAnnotation(Alert.class)
                     AnnotatedAlert annotatedHook = new AnnotatedAlert(annotation.value(), annotation.priority(), c.getName(), m.getName(), annotation.passive())
                     // The method is assigned after construction, so it is still null when the
                     // super constructor registers the hook with Alerts.
                     annotatedHook.m = m
                     staticHooks.add(annotatedHook)
                 }
            }
        }
        
         // Comparing b to a sorts in descending order, so a priority 10 hook precedes a priority 0
         // one.
         staticHooks.sort { a, b -> b.priority <=> a.priority }
    }
    
    /**
     * Slightly more informative string output
     */
    @Override
    String toString() {
        return "AnnotatedAlert@" + hookString + " -> " + className + "." + methodName + " (priority: " + priority + ")"
    }
    
    /**
     * What to do when the alert is called. This calls the triggered function.
     */
    @Override
    void buzz(context) {
        if (disabled || m == null) {
            return
        }
        
        try {
            Command.debug "Buzz! " + hookString + " -> " + className + "." + methodName
            // The receiver is null because only static methods are loaded; if the parameter cannot
            // take the context, IllegalArgumentException is raised.
            m.invoke(null, context)
        }
        catch(IllegalArgumentException e){
            Command.error "Could not buzz " + toString() + " because of an illegal argument."
        }
        catch(Exception e){
            Command.error "Could not buzz " + toString()
            e.printStackTrace()
        }
    }
    
    /**
     * Disable the alert.
     */
    @Override
    void dispose() {
        m = null
        disabled = true
    }
}
