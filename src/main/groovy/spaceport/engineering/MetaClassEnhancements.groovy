/*
 * Registers extra methods and properties on the metaclasses of String, List, Map, Collection,
 * Number, Integer, Closure and Object, so they only exist once enhance() has run. Most additions
 * are self-contained helpers for text cleanup, encoding, JSON, case conversion, dates, durations,
 * money, ids and dice. JSON output goes through the one shared static Jackson mapper, which is
 * used by json() and cdata(). The snap methods and _update form the live path: snap changes a list
 * or map at once, and a background thread later undoes the change and calls _update. _update then
 * re-renders every reaction in Launchpad.bindingSatellites that depends on the changed object and
 * pushes changed payloads to connected clients as 'applyReaction' messages.
 */
package spaceport.engineering

import com.fasterxml.jackson.databind.ObjectMapper

import groovy.json.JsonBuilder
import groovy.json.JsonSlurper

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

import spaceport.bridge.Command
import spaceport.launchpad.Launchpad
import spaceport.launchpad.element.Element

/**
* This class, MetaClassEnhancements, provides a set of extensions to core Java classes in Groovy.
*
* By using Groovy's meta-programming capabilities, specifically the per-class MetaClass,
* this code dynamically endows String, List, Map, Number, and Object classes with new methods (functions)
* and properties. This allows for more concise code when performing common operations
* such as string manipulation, list and map transformations, date and time formatting, and more.
*
* The enhancements are applied using the enhance() method, making the new methods available
* throughout the application.
*/
class MetaClassEnhancements {

    /**
    * ObjectMapper instance from Jackson library, used for JSON serialization.
    */
    static def objectMapper = new ObjectMapper()

    /**
    * Enhances core Java classes with new properties and methods using Groovy's MetaClass.
    * This method centralizes all metaprogramming enhancements.
    */
    static void enhance() {
        // Lets the Closure and List additions below reach closures and lists of every subclass
        ExpandoMetaClass.enableGlobally()
        /**
        * Adds a `cleanType` property to the `String` and `List` classes.
        * This property names the sanitization profile (Safelist)
        * to be used when cleaning the string content.
        */
        String.metaClass.cleanType = null
        // A list's profile governs all of its String elements, because List.clean copies this
        // value onto each String before cleaning it; a null value ends up as the 'none' profile.
        List.metaClass.cleanType = null
        /**
        * Adds a `clean()` method to the String class.
        * This method uses the Jsoup Safelist (whitelist) to sanitize HTML content,
        * allowing only a predefined set of safe tags and attributes, preventing XSS attacks.
        * The type of cleaning (e.g., 'relaxed', 'simple', 'none') is determined by the `cleanType` property.
        * @return the sanitized String.
        */
        String.metaClass.clean = {
            def val = delegate
            def type = val.cleanType ?: 'none'
            
            def safelistMap = [
                'relaxed': Safelist.relaxed()
                    .addTags('img')
                    .addAttributes('img', 'height', 'src', 'width')
                    .addProtocols('img', 'src', 'http', 'https', 'data'),
                
                'simple': Safelist.none()
                    .addTags('br', 'b', 'strong', 'em', 'i', 'u', 's', 'strike'),
                
                'simpleWithImages': Safelist.none()
                    .addTags('br', 'b', 'strong', 'em', 'i', 'u', 's', 'strike', 'img')
                    .addAttributes('img', 'src')
                    .addProtocols('img', 'src', 'http', 'https', 'data'),
                
                'simpleText': Safelist.simpleText(),
                'basic': Safelist.basic(),
                'basicWithImages': Safelist.basicWithImages(),
                'none': Safelist.none()
            ]
            
            return Jsoup.clean(val, safelistMap[type] ?: Safelist.none())
        }
        /**
        * Adds a `clean()` method to the List class.
        * This method iterates over the list and applies the `clean()` method to each String element.
        * @return the List with all its String elements sanitized.
        */
        List.metaClass.clean = {
            def type = delegate.cleanType
            delegate.eachWithIndex { item, index ->
                if (!(item instanceof String)) return
                // The list's profile is handed to the element so String.clean reads it. A null
                // list profile therefore cleans each String with the 'none' safelist, which keeps
                // text and drops every tag.
                item.cleanType = type
                // Writes the cleaned value back by index, so the list is changed in place.
                // Non-String elements were skipped by the early return above and stay as they are,
                // for example the 5 in ['<b>x</b>', 5].
                return delegate[index] = item.clean()
            }
            return delegate
        }
        /**
        * Adds a `surroundWith()` method to the String class with two versions.
        * This allows surrounding the string with either a distinct prefix and suffix,
        * or by automatically detecting an HTML tag to use as the wrapper.
        * @param prefix The string to place before the delegate string.
        * @param suffix The string to place after the delegate string.
        * @param fix The string to surround the delegate with if no HTML tag is found.
        * @return The new string with the specified affixes.
        */
        String.metaClass.surroundWith = { String prefix, String suffix -> prefix + delegate + suffix }
        // The one-argument overload looks for the first opening tag in the wrapper.
        // "hi".surroundWith('<b class="x">') gives '<b class="x">hi</b>', using the captured tag
        // name for the closing tag. "hi".surroundWith('*') has no tag, so it gives '*hi*'.
        String.metaClass.surroundWith = { String fix -> 
            def tag = fix =~ /<(\w+)[^>]*>/
            if (tag) return fix + delegate + "</${tag[0][1]}>"
            else return fix + delegate + fix
        }
        /**
        * Adds an `escape()` method to the String class.
        * This method replaces special XML/HTML characters with their corresponding entity references.
        * @return The XML-escaped string.
        */
        String.metaClass.escape = {
            delegate
                .replace('&', '&amp;')
                .replace('<', '&lt;')
                .replace('>', '&gt;')
                .replace('"', '&quot;')
                .replace("'", '&apos;')
        }
        /**
        * Adds an `unescape()` method to the String class.
        * This method converts XML/HTML entity references back to their corresponding characters.
        * @return The unescaped string.
        */
        String.metaClass.unescape = {
            // '&amp;' goes last, so an escaped entity such as '&amp;lt;' comes back as '&lt;'
            delegate
                .replace('&lt;', '<')
                .replace('&gt;', '>')
                .replace('&quot;', '"')
                .replace('&apos;', "'")
                .replace('&amp;', '&')
        }
        /**
        * Adds a `quote()` method to the String class.
        * This method wraps the string in double quotes and escapes any existing double quotes within the string.
        * @return The quoted string.
        */
        String.metaClass.quote = {
            '"' + delegate.replaceAll('"', '\\\\"') + '"'
        }
        /**
        * Adds a `strip()` method to the String class.
        * This method removes all occurrences of a given regular expression pattern from the string.
        * @param regex The regular expression to match and remove.
        * @return The string with the pattern removed.
        */
        String.metaClass.strip = { String regex ->
            delegate.replaceAll(regex, '')
        }
        /**
        * Adds an `encode()` method to the String class.
        * This is a shortcut for URL encoding the string using UTF-8.
        * @return The URL-encoded string.
        */
        String.metaClass.encode = {
            URLEncoder.encode(delegate, 'UTF-8')
        }
        /**
        * Adds a `decode()` method to the String class.
        * This is a shortcut for URL decoding the string using UTF-8.
        * @return The URL-decoded string.
        */
        String.metaClass.decode = {
            URLDecoder.decode(delegate, 'UTF-8')
        }
        /**
        * Adds a `toBase64()` method to the String class.
        * This is a shortcut for Base64 encoding the string's bytes.
        * @return The Base64-encoded string.
        */
        String.metaClass.toBase64 = {
            Base64.encoder.encodeToString(delegate.bytes)
        }
        /**
        * Adds a `fromBase64()` method to the String class.
        * This is a shortcut for Base64 decoding the string's bytes.
        * @return The Base64-decoded string.
        */
        String.metaClass.fromBase64 = {
            new String(Base64.decoder.decode(delegate))
        }
        /**
        * The 'if' extension methods provide a way to conditionally return values.
        */
        String.metaClass.if = { Closure c -> c.call() ? delegate : '' }
        // The list is read as a pair: a truthy closure result picks element 0 and a falsy one
        // picks element 1. For example ['on', 'off'].if { active } gives 'off' when active is
        // false. The String form above gives an empty string instead.
        List.metaClass.if = { Closure c -> c.call() ? delegate[0] : delegate[1] }
        /**
        * Adds a `snap` method to the List class.
        * This method adds an item to the list and then schedules its removal after a specified delay.
        * If the item to be removed is a list, it removes all items from that list.
        * @param time The delay in milliseconds before the item(s) are removed.
        * @param obj The item or list of items to add and then remove.
        * @return The modified list.
        */
        List.metaClass.snap = { Number time, Object obj ->
            if (obj == null) return delegate
            List list = delegate as List
            if (obj instanceof List) {
                // An empty list adds nothing and starts no removal thread, so the list is returned
                // untouched.
                if (obj.isEmpty()) return list
                // The items are visible in the list as soon as snap returns, and the removal
                // happens later on another thread.
                list.addAll(obj)
            } else {
                list.add(obj)
            }
            Thread.start {
                // Sleeping on a separate thread keeps the caller from blocking; time is in
                // milliseconds, so 3.seconds() can be passed directly.
                sleep(time)
                try {
                    // The removal mirrors the add: each element of a list argument is taken back
                    // out one at a time, and any other object is removed as a single value.
                    if (obj instanceof List) {
                        for (item in obj) {
                            list.removeElement(item)
                        }
                    } else {
                        list.removeElement(obj)
                    }
                } catch (Exception e) {
                    // A failed removal is logged with its stack trace, but the thread still goes
                    // on to the refresh below.
                    Command.error("Error in snap: " + e.message)
                    e.printStackTrace()
                }
                // Only the removal triggers a client refresh here; the add above does not call
                // _update, so callers that want the addition shown must refresh it themselves.
                list._update()
            }
            return list
        }
        /**
        * Adds a `snap` method to the Map class.
        * This method adds a key-value pair to the map and then schedules the key's removal (and the associated value) after a specified delay.
        * If an `obj` is provided, it adds that object as the value. If the `obj` is also a Map, its entries are merged into the delegate Map,
        * and those entries are later removed.
        * @param time The delay in milliseconds before the key (or entries from `obj`) is removed.
        * @param key The key to add and eventually remove.
        * @param obj The value associated with the `key`, or a Map whose entries are to be added and then removed.
        * @return The modified map, or null if `obj` or `key` is null.
        */
        Map.metaClass.snap = { Number time, String key, Object obj ->
            if (obj == null || key == null) return
                if (obj instanceof Map) {
                    // With a Map value the key argument is not used for adding; every entry of obj
                    // is merged and may overwrite existing keys.
                    delegate.putAll(obj)
                } else {
                    // A plain value is stored under key; this path returns the map, while null key
                    // or value returns null before anything is added.
                    delegate.put(key, obj)
                }
            Thread.start {
                // Delay in milliseconds on a background thread, so snap returns the
                // already-updated map at once.
                sleep(time)
                if (obj instanceof Map) {
                    // Map entries compare by key and value, so only entries that still hold the
                    // value that was merged are removed. A key that was given a new value in the
                    // meantime survives.
                    delegate.entrySet().removeAll(obj.entrySet())
                } else {
                    // Removes the key whatever value it holds by then.
                    delegate.remove(key)
                }
                // Refreshes bound clients after the removal so any reaction reading this map is
                // re-rendered.
                delegate._update()
            }
            return delegate
        }
        /**
        * Adds a `callWith` method to the Closure class.
        * This method executes the closure with a specified delegate and any provided arguments.
        * It provides more flexibility than the standard `call()` method by allowing a custom delegate to be used.
        * @param del The object to be set as the delegate for the closure's execution.
        * @param args The arguments to be passed to the closure.
        * @return The result of the closure's execution.
        */
        Closure.metaClass.callWith = { Object del, Object... args ->
            delegate.setDelegate(del)
            delegate.call(*args)
        }
        // Runs `_update` and resends every matching reaction, even if its payload is unchanged
        Object.metaClass._forceUpdate = {
            delegate._update(true)
        }
        /**
        * Adds an `_update` method to the Object class.
        * This method is responsible for checking all active satellites (client connections) for any bindings
        * or reactions that depend on the object (`delegate`) that is being updated. If a change is detected,
        * it sends a message back to the satellite to apply the corresponding reaction.
        */
        Object.metaClass._update = { forcedUpdate = false ->
            for (satellite in Launchpad.bindingSatellites.values()) {
                // Each satellite gets its own try, so a failure for one client does not stop
                // updates to the others.
                try {
                    // Skips clients that have neither reactions nor elements, and clients whose
                    // socket is missing, is a String or Boolean placeholder, or has a closed
                    // session. Only open sockets reach the send calls below.
                    if (!(satellite._reactions || satellite._elements) || satellite._socket == null || satellite._socket instanceof String || satellite._socket instanceof Boolean || !satellite._socket.session?.open) continue
                    if (satellite._reactions) {
                        // The satellite is iterated as key/value entries, one per variable it
                        // holds, and each one is checked against the updated object.
                        for (node in satellite) {
                            // Framework-held entries are excluded so only user variables can match
                            // the updated object.
                            if (['prime', '_reactions', '_bindings', 'cookies', '_self', 'out', '_b', 'r', 'data', 'context', 'client', '_', '_scriptText', '_error', '_launchID', '__', '_socket', '_scripts', '_elements', '_stashed_elements'].contains(node.key)) continue
                            try {
                                // Identity comparison: only the very same instance matches, so an
                                // equal but separate list or map does not trigger reactions on
                                // this path.
                                if (node.value !== delegate) continue
                                // A leading '$' is dropped from the variable name, so a variable
                                // stored as '$cart' matches a reaction triggered by 'cart'.
                                def nodeName = node.key.startsWith('$') ? node.key.substring(1) : node.key
                                for (reaction in satellite._reactions) {
                                    // A reaction runs only when its _triggers list names this
                                    // variable; other reactions on the same satellite are left
                                    // alone.
                                    if (!(reaction.value._triggers as List).contains(nodeName)) continue
                                    try {
                                        // Re-renders the reaction with the satellite and the
                                        // reaction's uuid, then converts the result to a String
                                        // before the pass below.
                                        def payload = reaction.value.reaction(satellite, reaction.key).toString()
                                        payload = satellite.__(payload)
                                        // The digest of the final payload is what gets compared,
                                        // so an unchanged rendering is not resent.
                                        long payloadHash = Launchpad.reactionDigest(payload)
                                        // forcedUpdate, set by _forceUpdate, resends even when the
                                        // digest matches the last one sent.
                                        if (forcedUpdate || reaction.value._currentHash != payloadHash) {
                                            // The client gets {action: 'applyReaction', uuid,
                                            // payload} as JSON. The send is asynchronous, and the
                                            // null-safe chain skips it if the session or remote
                                            // endpoint is gone.
                                            satellite._socket?.session?.remote?.sendStringByFuture(new JsonBuilder([action: 'applyReaction', 'uuid': reaction.key, 'payload': payload]).toString())
                                            // The stored digest is updated after the send is
                                            // queued; the next update compares against this value.
                                            reaction.value._currentHash = payloadHash
                                        }
                                    } catch (Exception e) {
                                        // One failing reaction is logged by its uuid, and the
                                        // remaining reactions for this variable still run.
                                        Command.error("Error in reaction: " + reaction.key)
                                    }
                                }
                            } catch (Exception e) {
                                // Failures outside a single reaction are logged with the variable
                                // name, and the loop moves on to the next variable.
                                Command.error("Error in node: " + node.key)
                            }
                        }
                    }
                    // The element path matches by property instead of by variable: any element
                    // holding the updated object in one of its properties re-renders its
                    // reactions.
                    if (satellite._elements) {
                        for (e in satellite._elements) {
                            for (property in (e.element as Element).properties) {
                                // Uses ==, which is equality in Groovy, so unlike the identity
                                // check above an equal object held by an element also matches.
                                if(property.value == delegate) {
                                    println("Checking property: " + property.key)
                                    try {
                                        // All reactions of a matching element are re-rendered;
                                        // there is no trigger filter here as there is for
                                        // variables.
                                        for (reaction in e.element._reactions) {
                                            try {
                                                def payload = reaction.value.reaction(satellite, reaction.key).toString()
                                                payload = satellite.__(payload)
                                                long payloadHash = Launchpad.reactionDigest(payload)
                                                // On this path a payload is sent only when its
                                                // digest changed, whatever forcedUpdate is set to.
                                                if (reaction.value._currentHash != payloadHash) {
                                                    satellite._socket?.session?.remote?.sendStringByFuture(new JsonBuilder([action: 'applyReaction', 'uuid': reaction.key, 'payload': payload]).toString())
                                                    reaction.value._currentHash = payloadHash
                                                }
                                            } catch (Exception ex) {
                                                // A failing element reaction is logged by uuid
                                                // without stopping the others.
                                                Command.error("Error in reaction: " + reaction.key)
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Command.error("Error in node: " + property.key)
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other failure for this satellite is logged using its string form, and
                    // the loop continues with the next satellite.
                    Command.error("Error in satellite: " + satellite)
                }
            }
            return null
        }
        /**
        * Adds a `random()` method to the List class.
        * Returns a single, randomly selected element from the list.
        * @return A random element from the list.
        */
        List.metaClass.random = {
            delegate[(Math.random() * delegate.size()).toInteger()]
        }
        /**
        * Adds a `combine` method to the List class.
        * This method iterates over the list, applies a closure to each element,
        * and then joins the results into a single string.
        * @param c The closure to apply to each element.
        * @return A single string composed of the combined results.
        */
        List.metaClass.combine = { Closure c -> delegate.collect(c).join('') }
        // The two-closure form sorts first: List.sort with a closure reorders the list in place.
        // For example [3, 1, 2].combine({ a, b -> a <=> b }, { "$it" }) returns '123' and leaves
        // the list as [1, 2, 3].
        List.metaClass.combine = { Closure sort, Closure collect -> delegate.sort(sort).collect(collect).join('') }
        /**
        * Adds an `including` method to the List class.
        * This method adds either a single object or a collection of objects to the list.
        * @param obj The object or a list of objects to add.
        * @return The modified list.
        */
        List.metaClass.including = { Object obj ->
            if (!obj) return delegate
            if (obj instanceof List) {
                // A list argument is flattened one level into the receiver. A falsy argument such
                // as null, an empty list, 0 or '' was already turned away above, so 0 can never be
                // added this way.
                delegate.addAll(obj)
            } else {
                // Any other value is appended as a single element, including a Set or a Map.
                delegate.add(obj)
            }
            return delegate
        }
        /**
        * Adds a `json()` method to the List, Collection and Map classes.
        * This method serializes the object into a JSON string using the Jackson library.
        * @return The JSON representation of the object as a string.
        */
        List.metaClass.json = { objectMapper.writeValueAsString(delegate) }
        // Registering on Collection as well makes json() available on Sets and other non-List
        // collections, using the same shared mapper.
        Collection.metaClass.json = { objectMapper.writeValueAsString(delegate) }
        // Maps serialize to JSON objects through the same Jackson mapper, so the mapper's default
        // settings apply to all three.
        Map.metaClass.json = { objectMapper.writeValueAsString(delegate) }
        /**
        * Adds a `jsonList()` method to the String class.
        * This method parses the JSON array string into a List object using JsonSlurper.
        * @return A List object from the parsed JSON string.
        */
        String.metaClass.jsonList = { new JsonSlurper().parseText(delegate) as List }
        /**
        * Adds a `jsonMap()` method to the String class.
        * This method parses the JSON object string into a Map object using JsonSlurper.
        * @return A Map object from the parsed JSON string.
        */
        String.metaClass.jsonMap = { new JsonSlurper().parseText(delegate) as Map }
        // Wraps the text in a script element as is; the text is not escaped, so it must already be
        // valid script content.
        String.metaClass.js = { "<script type='text/javascript'>${delegate}</script>" }
        /**
        * Adds an `isPresent` method to the Object class.
        * This method checks if the delegate object is present within a given collection.
        * @param collection The collection to check against.
        * @return A boolean indicating if the object is present in the collection.
        */
        Object.metaClass.isPresent = { Collection collection ->
            collection.contains(delegate)
        }
        /**
        * Adds a `time()` method to the String class.
        * Converts a string in a specific date-time format (`yyyy-MM-dd'T'HH:mm`) to a Unix timestamp.
        * @return The Unix timestamp in milliseconds.
        */
        String.metaClass.time = {
            def date = LocalDateTime.parse(delegate, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
            return date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        /**
        * Adds a `kebab()` method to the String class.
        * Transforms a string (e.g., `CamelCase` or `snake_case`) to a kebab-case string (e.g., `kebab-case`).
        * @return The kebab-cased string.
        */
        String.metaClass.kebab = {
                if (delegate.trim().isEmpty()) return ""
                
                // Insert hyphens: first between consecutive caps, then between lower/upper or digit/upper transitions
                String s = delegate
                
                // First pass: insert hyphens between sequences of caps
                s = s.replaceAll(/([A-Z])([A-Z])(?=[a-z])/, '$1-$2')
                
                // Second pass: insert hyphens between lower/upper or digit/upper transitions
                s = s.replaceAll(/([a-z0-9])([A-Z])/, '$1-$2')
                
                // Replace spaces and other non-alphanumeric characters with hyphens
                s = s.trim().replaceAll(/[^a-zA-Z0-9-]+/, '-')
                
                // Remove consecutive hyphens
                s = s.replaceAll(/-+/, '-')
                
                // Remove leading/trailing hyphens (but only if there are other characters)
                s = s.replaceAll(/^-(?=.)/, '').replaceAll(/(?<=.)-$/, '')
                
                // If the result is just a hyphen, return empty string
                if (s == '-') return ""
                
                return s.toLowerCase()
        }
        /**
        * Adds a `snake()` method to the String class.
        * Transforms a string (e.g., `CamelCase` or `kebab-case`) to a snake_case string (e.g., `snake_case`).
        * @return The snake-cased string.
        */
        String.metaClass.snake = { 
            if (delegate.trim().isEmpty()) return ""
            
            // Insert underscores: first between consecutive caps, then between lower/upper or digit/upper transitions
            String s = delegate
            
            // First pass: insert underscores between sequences of caps
            s = s.replaceAll(/([A-Z])([A-Z])(?=[a-z])/, '$1_$2')
            
            // Second pass: insert underscores between lower/upper or digit/upper transitions
            s = s.replaceAll(/([a-z0-9])([A-Z])/, '$1_$2')
            
            // Replace spaces and other non-alphanumeric characters with underscores
            s = s.trim().replaceAll(/[^a-zA-Z0-9_]+/, '_')
            
            // Remove consecutive underscores
            s = s.replaceAll(/_+/, '_')
            
            // Remove leading/trailing underscores (but only if there are other characters)
            s = s.replaceAll(/^_(?=.)/, '').replaceAll(/(?<=.)_$/, '')
            
            // If the result is just an underscore, return empty string
            if (s == '_') return ""
            
            return s.toLowerCase()
        }
        /**
        * The `slugify` extension method converts a given string into a URL-friendly "slug" format.
        * Accented letters are replaced with their closest alphanumeric equivalents
        * instead of being removed entirely.
        * It performs several transformations:
        * 1. Converts the entire string to lowercase.
        * 2. Replaces common accented characters with their non-accented counterparts.
        * 3. Replaces any sequence of non-alphanumeric characters with a single hyphen.
        * 4. Trims leading or trailing hyphens.
        *
        * Example: `"Héllò Wörld!"` becomes `"hello-world"`.
        */
        String.metaClass.slugify = {
            delegate
                .trim()
                .toLowerCase()
                .replaceAll(/[àáâäãåā]/, 'a')
                .replaceAll(/[èéêëē]/, 'e')
                .replaceAll(/[ìíîïī]/, 'i')
                .replaceAll(/[òóôöõøō]/, 'o')
                .replaceAll(/[ùúûüū]/, 'u')
                .replaceAll(/[ç]/, 'c')
                .replaceAll(/[ñ]/, 'n')
                .replaceAll(/[^a-z0-9]+/, '-')
                .replaceAll(/^-|-$/, '')
        }
        /**
        * Adds a `titleCase()` method to the String class.
        * Transforms a string into space-separated Title Case.
        * @return The title-cased string.
        */
        String.metaClass.titleCase = {
            if (delegate.trim().isEmpty()) return ""
            
            String s = delegate
            
            // Replace underscores and hyphens with spaces
            s = s.replaceAll(/[_-]+/, ' ')
            
            // Insert spaces between lower/upper or digit/upper transitions
            s = s.replaceAll(/([a-z0-9])([A-Z])/, '$1 $2')
            
            // Insert spaces between sequences of caps followed by lowercase
            s = s.replaceAll(/([A-Z])([A-Z])(?=[a-z])/, '$1 $2')
            
            // Replace other non-alphanumeric characters with spaces
            s = s.replaceAll(/[^a-zA-Z0-9]+/, ' ')
            
            // Clean up multiple spaces and trim
            s = s.trim().replaceAll(/\s+/, ' ')
            
            // Capitalize each word
            s = s.split(' ').collect { word ->
                word.isEmpty() ? '' : word[0].toUpperCase() + word.substring(1).toLowerCase()
            }.join(' ')
            
            return s
        }
        /**
        * Adds a `cdata()` method to the Object class.
        * This method wraps the object's content in a CDATA section.
        * If the object is a String, or its string form starts with "{", it's wrapped directly. Otherwise, the object is first
        * converted to a JSON string before being wrapped.
        * @return A CDATA-wrapped string.
        */
        Object.metaClass.cdata = {
            if (delegate instanceof String) return "<!--<![CDATA[${delegate}]]>--!>".toString()
            def string = delegate.toString()
            if (string.trim().startsWith("{")) return "<!--<![CDATA[${string}]]>--!>".toString()
            def json = objectMapper.writeValueAsString(delegate)
            return "<!--<![CDATA[${json}]]>--!>".toString()
        }
        /**
        * Adds an `including` method to the Map class.
        * This method merges another map into the delegate map.
        * @param map The map to be merged into the delegate.
        * @return The modified map.
        */
        Map.metaClass.including = { Map map ->
            if (!map) return delegate
            delegate.putAll(map)
            return delegate
        }
        /**
        * Adds a `money()` method to the Number class.
        * This method formats the number as a string using the default locale's currency format.
        * @return A string formatted as currency.
        */
        Number.metaClass.money = { NumberFormat.getCurrencyInstance().format(delegate) }
        /**
        * Adds a `phone()` method to the String class.
        * This method formats a 10-digit or 11-digit numeric string into a standard US phone number format.
        * @return The formatted phone number string, or the original string if not a valid length.
        */
        String.metaClass.phone = {
            def cleaned = delegate.replaceAll("\\D", "")
            switch (cleaned.length()) {
                // Ten digits are read as area code, exchange and line number. "555.123.4567" is
                // reduced to 5551234567 and becomes "(555) 123-4567".
                case 10:
                    return "(${cleaned[0..2]}) ${cleaned[3..5]}-${cleaned[6..9]}"
                // Eleven digits are formatted only with a leading country digit 1, so
                // "1-555-123-4567" becomes "+1 (555) 123-4567". Any other eleven-digit string is
                // returned unchanged.
                case 11:
                    return cleaned.startsWith("1") ? "+1 (${cleaned[1..3]}) ${cleaned[4..6]}-${cleaned[7..10]}" : delegate
                // Every other length returns the original input, not the digits-only form.
                default:
                    return delegate
            }
        }
        /**
        * Adds `hours`, `minutes`, `seconds`, and `days` methods to the Number class.
        * These methods convert the number of the respective unit to milliseconds.
        * @return The time duration in milliseconds.
        */
        Number.metaClass.hours = { ((delegate as BigDecimal) * 60 * 60 * 1000).toBigInteger() as Long }
        // Converting through BigDecimal allows fractions. 1.5.minutes() is 90000, and 1.5.hours()
        // above is 5400000. toBigInteger drops any fraction of a millisecond.
        Number.metaClass.minutes = { ((delegate as BigDecimal) * 60 * 1000).toBigInteger() as Long }
        // 0.25.seconds() gives 250; a value like 0.0004 seconds truncates to 0.
        Number.metaClass.seconds = { ((delegate as BigDecimal) * 1000).toBigInteger() as Long }
        // 2.days() gives 172800000; these results feed directly into snap delays and timestamp
        // arithmetic.
        Number.metaClass.days = { ((delegate as BigDecimal) * 24 * 60 * 60 * 1000).toBigInteger() as Long }
        /**
        * Adds a `money()` method to the String class.
        * This method cleans the string by removing currency symbols and commas before converting it to a BigDecimal.
        * @return The numeric value of the string as a BigDecimal, or the cleaned string if it can't be converted.
        */
        String.metaClass.money = {
            def val = delegate.replaceAll(/[\$]/, '')
            val = val.replaceAll(',', '')
            val = val.trim()
            try {
                // "$1,234.50" has its dollar sign, comma and outer spaces removed and becomes the
                // BigDecimal 1234.50.
                val = val.toBigDecimal()
            } catch (NumberFormatException e) {
                // If parsing fails, the error is logged and the cleaned String is returned instead
                // of a number, so callers get different types for valid and invalid input.
                Command.error("Unable to convert string to BigDecimal: ${e.message}")
            }
            return val
        }
        /**
        * Adds a `combine` method to the Map class.
        * This method iterates over the map entries, applies a closure to each entry,
        * and then joins the results into a single string.
        * @param c The closure to apply to each entry.
        * @return A single string composed of the combined results.
        */
        Map.metaClass.combine = { Closure c -> delegate.collect(c).join('') }
        // The two-closure form calls Map.sort, which returns a new sorted map and leaves the
        // receiver as it is. Both closures receive map entries.
        Map.metaClass.combine = { Closure sort, Closure collect -> delegate.sort(sort).collect(collect).join('') }
        // Reuses List.random on a list of the entries, so the result is a Map.Entry and not a bare
        // value.
        Map.metaClass.random = { delegate.entrySet().toList().random() }
        // Returns a random hex ID of the receiver's length (1 to 32) that always starts with a letter
        Integer.metaClass.randomID = {
            if (delegate <= 0 || delegate > 32) {
                // 32 is the number of hex digits in a UUID once its dashes are removed, which is
                // the largest slice this method can take.
                throw new IllegalArgumentException("ID length must be between 1 and 32, inclusive. Was: ${delegate}")
            }
            def uuid = UUID.randomUUID().toString().replaceAll("-", "")
            def random = (Math.random() * (uuid.length() - delegate + 1)).toInteger()
            random = Math.min(random, uuid.length() - delegate)
            def result = uuid.substring(random, random + delegate)
            if (!('a'..'f').contains(result[0].toLowerCase())) {
                // A leading digit is swapped for a random letter from a to f. The length stays the
                // same and the result stays hex, so a slice like '3fa9c01b' may become 'cfa9c01b'.
                result = (['a', 'b', 'c', 'd', 'e', 'f'].random() + result.substring(1))
            }
            return result
        }
        /**
        * Adds a `random()` method to the Integer class.
        * Returns a random integer from 0 up to (but not including) the delegate number.
        * @return A random integer.
        */
        Integer.metaClass.random = {(Math.random() * delegate).toInteger()}
        /**
        * Adds `time`, `date`, `dateRaw`, `dateTime` and `dateTimeRaw` methods to the Number class.
        * These methods format a Unix timestamp into a human-readable string.
        * @return A formatted date or time string.
        */
        Number.metaClass.time = {
            def date = new Date(delegate.toLong())
            return new SimpleDateFormat('hh:mm:ss a').format(date)
        }
        // Uses the JVM default time zone and locale, with the full month name, a two-digit day and
        // a four-digit year; a new formatter is built on each call.
        Number.metaClass.date = {
            def date = new Date(delegate.toLong())
            return new SimpleDateFormat('MMMM dd, yyyy').format(date)
        }
        // Numeric month/day/year form with zero padding, also in the default time zone.
        Number.metaClass.dateRaw = {
            def date = new Date(delegate.toLong())
            return new SimpleDateFormat('MM/dd/yyyy').format(date)
        }
        // Adds a 12-hour clock, an AM/PM marker and the time zone abbreviation; the zone is set
        // explicitly to the JVM default.
        Number.metaClass.dateTime = { 
            def formatter = new SimpleDateFormat('MMMM dd, yyyy hh:mm a z')
            formatter.setTimeZone(TimeZone.getDefault())
            return formatter.format(new Date(delegate.toLong()))
        }
        // Numeric counterpart of dateTime, with the same time and zone parts.
        Number.metaClass.dateTimeRaw = { 
            def formatter = new SimpleDateFormat('MM/dd/yyyy hh:mm a z')
            formatter.setTimeZone(TimeZone.getDefault())
            return formatter.format(new Date(delegate.toLong()))
        }
        /**
        * Provides relative time descriptions that work for both past and future dates.
        * @return A human-readable relative time string.
        */
        Number.metaClass.relativeTime = {
             // Time constants in milliseconds
            final long SECOND = 1000L
            final long MINUTE = 60 * SECOND
            final long FIVE_MINUTES = 5 * MINUTE
            final long HOUR = 60 * MINUTE
            final long DAY = 24 * HOUR
            final long WEEK = 7 * DAY
            final long MONTH = 30 * DAY
            final long YEAR = 365 * DAY
            
            // Get current time and event time
            long currentTime = System.currentTimeMillis()
            long eventTime = delegate.longValue()
            long diff = eventTime - currentTime
            
            // Handle past events (diff < 0)
            if (diff < 0) {
                // Negating the difference turns past times into a positive distance, so both
                // branches can use the same thresholds.
                long timeAgo = -diff
                // Anything under 60 seconds counts as now, including a timestamp equal to the
                // current time minus a few milliseconds.
                if (timeAgo < MINUTE) {
                    return "just now"
                } else if (timeAgo < FIVE_MINUTES) {
                    return "a few minutes ago"
                } else if (timeAgo < HOUR) {
                    return "less than an hour ago"
                } else if (timeAgo < DAY) {
                    // Long divided by long gives a BigDecimal in Groovy, and toInteger truncates
                    // it. 3.5 hours ago gives 3 and "3 hours ago"; exactly 1 gives the singular "1
                    // hour ago".
                    def hours = (timeAgo / HOUR).toInteger()
                    return "${hours} hour${hours > 1 ? 's' : ''} ago"
                } else if (timeAgo < WEEK) {
                    // From one to six whole days; 47 hours ago truncates to "1 day ago".
                    def days = (timeAgo / DAY).toInteger()
                    return "${days} day${days > 1 ? 's' : ''} ago"
                } else if (timeAgo < MONTH) {
                    // Covers 7 up to 30 days, so the result runs from "1 week ago" to "4 weeks
                    // ago".
                    def weeks = (timeAgo / WEEK).toInteger()
                    return "${weeks} week${weeks > 1 ? 's' : ''} ago"
                } else if (timeAgo < YEAR) {
                    // A month is fixed at 30 days, so 364 days ago gives 12 and "12 months ago".
                    def months = (timeAgo / MONTH).toInteger()
                    return "${months} month${months > 1 ? 's' : ''} ago"
                } else {
                    // A year is fixed at 365 days, with no leap-year adjustment.
                    def years = (timeAgo / YEAR).toInteger()
                    return "${years} year${years > 1 ? 's' : ''} ago"
                }
            }
            // Handle future events (diff >= 0)
            else {
                // A difference of exactly zero lands in this branch and reads "in a moment".
                long timeUntil = diff
                if (timeUntil < MINUTE) {
                    return "in a moment"
                } else if (timeUntil < FIVE_MINUTES) {
                    return "in a few minutes"
                } else if (timeUntil < HOUR) {
                    return "in less than an hour"
                } else if (timeUntil < DAY) {
                    // Truncates the same way as the past branch: 90 minutes ahead gives "in 1
                    // hour".
                    def hours = (timeUntil / HOUR).toInteger()
                    return "in ${hours} hour${hours > 1 ? 's' : ''}"
                } else if (timeUntil < WEEK) {
                    def days = (timeUntil / DAY).toInteger()
                    return "in ${days} day${days > 1 ? 's' : ''}"
                } else if (timeUntil < MONTH) {
                    def weeks = (timeUntil / WEEK).toInteger()
                    return "in ${weeks} week${weeks > 1 ? 's' : ''}"
                } else if (timeUntil < YEAR) {
                    // With 30-day months, anything from 30 to 364 days ahead is reported as 1 to
                    // 12 months.
                    def months = (timeUntil / MONTH).toInteger()
                    return "in ${months} month${months > 1 ? 's' : ''}"
                } else {
                    def years = (timeUntil / YEAR).toInteger()
                    return "in ${years} year${years > 1 ? 's' : ''}"
                }
            }
        }
        /**
        * Adds an `ordinal()` method to the Number class.
        * Converts an integer into its ordinal form (e.g., 1st, 2nd, 3rd, 4th).
        * @return The ordinal string for the number.
        */
        Number.metaClass.ordinal = {
            def num = delegate.longValue()
            def lastDigit = num.toString()[-1].toInteger()
            
            if (num % 100 == 11 || num % 100 == 12 || num % 100 == 13) {
                // Eleven, twelve and thirteen take "th" within every hundred, so 111 gives "111th"
                // even though it ends in 1.
                return "${num}th"
            }
            
            switch(lastDigit) {
                // The last digit comes from the text of the value, so -1 gives "-1st" and 21 gives
                // "21st".
                case 1: return "${num}st"
                case 2: return "${num}nd"
                case 3: return "${num}rd"
                default: return "${num}th"
            }
        }
        /**
        * Adds a `formTime()` method to the Number class.
        * Converts a Unix timestamp (milliseconds) to an ISO 8601 formatted datetime string,
        * using the current system timezone.
        * This is useful for generating date and time values compatible with HTML `datetime-local` inputs.
        *
        * @return A string representing the date and time in `yyyy-MM-dd'T'HH:mm` format.
        */
        Number.metaClass.formTime = {
            Instant instant = Instant.ofEpochMilli(delegate.longValue())
            LocalDateTime datetime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
            datetime.format(formatter)
        }
        /**
        * Adds a `roll` extension method to the String class.
        * This method parses the receiver string in RPG dice notation (e.g., "2d6+3") and returns the total result of the roll.
        * It supports standard NdM+X format where:
        * - N is the number of dice (optional, defaults to 1),
        * - M is the number of sides per die (required),
        * - X is an optional modifier (can be positive or negative).
        * Returns null if the input format is invalid or logically incorrect (e.g., 0-sided die).
        */
        String.metaClass.roll = { String diceNotation ->
            def pattern = ~/^(\d*)d(\d+)([+-]\d+)?$/
            def matcher = delegate.toLowerCase() =~ pattern
    
            if (!matcher.matches()) {
                // Input that does not match the pattern is logged at debug level and yields null
                // instead of throwing.
                Command.debug("Tried to roll dice, but regex mismatch for '${delegate}' : expected format 'NdM±X' (e.g., '2d6+3').")
                return null
            }
    
            def numDiceStr = matcher[0][1]
            def sidesStr = matcher[0][2]
            def modifierStr = matcher[0][3]
    
            def numDice = numDiceStr ? numDiceStr.toInteger() : 1
            def sides = sidesStr.toInteger()
            def modifier = modifierStr ? modifierStr.toInteger() : 0
    
            if (sides <= 0) {
                // A zero-sided die such as "2d0" yields null, which also keeps Random.nextInt from
                // receiving zero below.
                return null
            }
            if (numDice < 0) {
                return null
            }
            if (numDice == 0) {
                // Zero dice returns only the modifier, so "0d6+2" gives 2 without drawing any
                // random numbers.
                return modifier
            }
    
            def random = new Random()
            def totalRoll = 0
            numDice.times {
                // nextInt(sides) yields 0 to sides minus 1, so adding 1 gives a die face from 1 to
                // sides. "2d6+3" therefore totals between 5 and 15.
                def roll = random.nextInt(sides) + 1
                totalRoll += roll
            }
    
            return totalRoll + modifier
        }
    }
}
