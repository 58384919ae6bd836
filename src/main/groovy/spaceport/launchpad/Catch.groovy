/*
 * Forwards property reads, property writes and method calls to the wrapped object while adding
 * each name used to the caught set, so a caller can later see which names were touched.
 * Closure-valued members are rerun against this wrapper so that names used inside them are caught
 * too. The set only grows.
 */
package spaceport.launchpad

/** 
 * A simple wrapper which catches what variables are used in the wrapped object, and records their names.
 */
class Catch {
    /** The wrapped object. */
    def through
    /** Variables which have been accessed in the wrapped object. */
    def caught = new HashSet()

    /** @param through The object to wrap. */
    Catch(def through) {
        this.through = through
    }

    /** Reads {@code through.name} and records the name.
     * @param name The property to read from the wrapped object.
     * @return the value.
     */
    def get(String name) {
        this.caught << name
        return through."$name"
    }

    /** 
     * Retrieves the value of a property.
     * @param name The name of the property.
     * @return the value.
     */
    @Override
    def getProperty(String name) {
        // Returns the set itself, instead of recording 'caught' and forwarding it to the wrapped
        // object.
        if (name == 'caught') return this.caught
        this.caught << name
        return through."$name"
    }
    
    /** 
     * Sets a property on the wrapped object.
     * @param name The name of the property.
     * @param value The value of the property.
     */
    @Override
    void setProperty(String name, def value) {
        this.caught << name
        through."$name" = value
    }

    /** 
     * Calls a function on the wrapped object, and records its name.
     * @param name The name of the function.
     * @param args The args to pass to the function.
     * @return The result, if any.
     */
    @Override
    def invokeMethod(String name, def args) {
        this.caught << name
        // A method of the wrapped object is called as such; only a property can hold a closure
        if (!through.respondsTo(name) && through."$name" instanceof Closure) {
            // Only a clone is changed, so the wrapped object's own closure keeps its delegate and
            // resolve strategy.
            def copy = through."$name".clone()
            // With DELEGATE_ONLY and this wrapper as delegate, free names in the closure body
            // resolve through getProperty and invokeMethod here and are recorded.
            copy.resolveStrategy = Closure.DELEGATE_ONLY
            copy.delegate = this
            return copy.call(*args)
        }
        return through.invokeMethod(name, args)
    }
}
