/*
 * Exposes two StringBuilder buffers held by this metaclass as the _source and _error properties of
 * the object it handles, and otherwise defers to the wrapped metaclass.
 */
package spaceport.launchpad

/** A MetaClass made for parsing scripts, which provides access to the {@code source} buffer through the
 * {@code _source} property and the {@code error} buffer through the {@code _error} property. */
class GHTMLScriptMetaClass extends DelegatingMetaClass {
    /** The {@code source} buffer. */
    StringBuilder source = new StringBuilder()
    /** The {@code error} buffer. */
    StringBuilder error = new StringBuilder()

    /** {@inheritDoc} */
    GHTMLScriptMetaClass(MetaClass delegate) {
        super(delegate)
    }

    /** {@inheritDoc} */
    GHTMLScriptMetaClass(Class delegate) {
        super(delegate)
    }

    /** Intercepts the {@code _source} and {@code _error} properties, and falls back to the {@code $}-prefixed
     * binding variable when a property is missing. */
    @Override
    Object getProperty(Object object, String property) {
        if (property == '_source')
            return this.source
        else if (property == '_error')
            return this.error
        else {
            try {
                return super.getProperty(object, property)
            } catch (MissingPropertyException e) {
                // On a missing property, reads the binding variable with a $ prefix, so `title`
                // falls back to `$title`, and an absent variable gives null. The object must offer
                // getBinding(), as a Groovy Script does.
                return object.getBinding().variables.get('$' + property)
            }
        }
    }
}
