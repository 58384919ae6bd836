/*
 * Checks the shape of a merged spaceport config before anything starts. Each known key is looked
 * up by its path and compared with the types it may hold; every wrong one is reported with its key
 * and the config file it came from, and the process then stops with exit code 1. A good config
 * passes silently.
 */
package spaceport.bridge

class ConfigValidator {

    // Key path (segments joined by '.') to the types its value may have; a trailing '?' marks a
    // key that may be absent.
    static final Map<String, List<Class>> shapes = [
        'spaceport name': [String], 'spaceport root': [String],
        'host.port': [Number], 'host.address': [String],
        'memory cores.main.type': [String], 'memory cores.main.address': [String],
        'memory cores.main.users database': [String],
        'logging.enabled': [Boolean], 'logging.path': [String],
        'source modules.paths': [List],
        'static assets.paths': [Map], 'static assets.buffer?': [Boolean],
        'stowaways.enabled': [Boolean], 'stowaways.paths': [List],
        'ignition.paths': [List],
        'launchpad.concurrency': [Number], 'launchpad.perClientConcurrency': [Number],
        'debug': [Boolean, String],
        'migrations.path?': [String]
    ]

    static List<String> problems(Map config) {
        def found = []
        shapes.each { key, types ->
            def optional = key.endsWith('?')
            def path = optional ? key[0..-2] : key
            def value = config
            for (segment in path.split('\\.')) value = value instanceof Map ? value[segment] : null
            if (value == null && optional) return
            if (!types.any { it.isInstance(value) })
                found << "'${path}' must be ${types*.simpleName.join(' or ')}, not ${value == null ? 'missing' : value.getClass().simpleName}".toString()
        }
        return found
    }

    static void validate(Map config, def path) {
        def found = problems(config)
        if (!found) return
        found.each { Command.error("Invalid spaceport-config (${path}): ${it}") }
        System.exit(1)
    }
}
