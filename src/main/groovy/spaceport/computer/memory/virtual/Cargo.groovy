/*
 * Cargo keeps a mutable tree of values in the map root and reads and writes it through
 * dot-separated paths, where each segment is a map key or, under a list, an integer index. Plain
 * maps met along a path are wrapped as child Cargo whose _parent points back, so a change made
 * anywhere climbs through synchronize to the topmost Cargo. If that Cargo is mirrored to a
 * Document, its root is copied into the document's cargo and a short-delay background save is
 * started, and each Cargo on the way also schedules its own _update thread. The static mirrors map
 * links mirrored Cargo to their documents, and the 'on document saved' alert re-mirrors a Cargo
 * when a saved document's cargo no longer matches. The typed getters coerce stored values and fall
 * back to empty defaults (0, "", [], false) instead of throwing.
 */
package spaceport.computer.memory.virtual

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIdentityInfo
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.ObjectIdGenerators
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

import java.util.concurrent.ConcurrentHashMap

import spaceport.Spaceport
import spaceport.bridge.Command
import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.Result
import spaceport.computer.memory.physical.CouchHandler
import spaceport.computer.memory.physical.Document

/**
 * Jackson treats the _id field as object identity, so a Cargo that appears more than once in one
 * serialized graph is written in full once and then referred to by its _id.
 */
@JsonIdentityInfo(
    property = "_id",
    generator = ObjectIdGenerators.PropertyGenerator.class
)
class Cargo {
    /**
     * Assigned once when the instance is built; it serves only as the Jackson identity property,
     * while mirror matching compares the Document's _id instead.
     */
    public final String _id = 12.randomID()
    @JsonIgnore
    private static Map<Cargo, Document> mirrors = new ConcurrentHashMap<>()
    @JsonIgnore
    Cargo _parent = null
    @JsonIgnore
    private Map _documentPath
    @JsonIgnore
    def _documentSynchronizeQueue = null
    @JsonIgnore
    def _satelliteSynchronizeQueue = null
    @JsonIgnore
    def _documentSynchronizeAgain = false

    /**
     * The any-getter and any-setter flatten root's keys into the JSON object itself, so a
     * serialized Cargo reads like a plain map, and unknown properties read back from JSON land in
     * root.
     */
    @JsonAnyGetter
    @JsonAnySetter
    protected Map root = [:]

    Cargo() {
    }

    /**
     * Uses the given map itself, not a copy, so later writes through this Cargo show up in the
     * caller's map and the other way round.
     */
    Cargo(Map root) {
        this.root = root
    }

    /**
     * Wraps any non-map value under 'value', the key that every overload without a path (get(),
     * set(Object), inc(), toggle() and the like) works on.
     */
    Cargo(def obj) {
        this.root = ['value': obj]
    }

    /**
     * Used by get for a missing path segment: the placeholder starts with an empty root but
     * already knows its parent.
     */
    private Cargo(Cargo parent) {
        _parent = parent
    }

    /**
     * Synchronized on the class, so two threads asking for the same new name at once get the same
     * stored Cargo instead of racing to create two.
     */
    synchronized static Cargo fromStore(String name) {
        if (Spaceport.store[name] == null) {
            Spaceport.store[name] = new Cargo()
        }
        return Spaceport.store[name]
    }

    /**
     * A null document gives null. A document is matched on both _id and database, so the same id
     * in two databases gets two different Cargo; with no match, a new Cargo is created and
     * registered through mirror.
     */
    synchronized static Cargo fromDocument(Document d) {
        if (d == null) return null
        for (def entry : mirrors) {
            if (entry.value._id == d._id && entry.value.database == d.database) {
                return entry.key
            }
        }
        return new Cargo().mirror(d)
    }

    /**
     * Runs after any document save. It stops at the first mirror with the same _id and database.
     * If the saved cargo equals the stored document's cargo (equals compares root contents) it
     * does nothing; otherwise that Cargo re-mirrors and takes the saved document's root.
     */
    @Alert('on document saved')
    static def _updateMirror(Result r) {
        def updatedDoc = r.context.document as Document
        for (def d : mirrors.entrySet()) {
            if (d.value._id == updatedDoc._id && d.value.database == updatedDoc.database) {
                if (updatedDoc.cargo == d.value.cargo) return
                Command.debug('MIRRORING cargo FROM ' + updatedDoc._id + ' (CHANGED)')
                d.key.mirror(updatedDoc)
                return
            }
        }
    }

    @Override
    String toString() {
        if (isEmpty()) return ""
        if (root.size() == 1 && root.containsKey('value')) {
            return root['value'].toString()
        } else {
            ObjectMapper objectMapper = new ObjectMapper()
            // With this feature off, values that have no serializable properties are written as {}
            // instead of making serialization throw.
            objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            return objectMapper.writeValueAsString(new LinkedHashMap(root))
        }
    }

    @JsonIgnore
    String toJSON() {
        ObjectMapper objectMapper = new ObjectMapper()
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        return objectMapper.writeValueAsString(new LinkedHashMap(root))
    }

    String toPrettyJSON() {
        ObjectMapper objectMapper = new ObjectMapper()
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT)
        return objectMapper.writeValueAsString(new LinkedHashMap(root))
    }

    @JsonIgnore
    boolean asBoolean() {
        if (root.values().isEmpty()) return false
        return !isEmpty() // if not truly empty.
    }

    @JsonIgnore
    private setDocument(Document d) {
        _documentPath = ['database': d.database, 'id': d?._id]
    }

    @JsonIgnore
    Document getDocument() {
        if (_documentPath) {
            if (CouchHandler.cachedDocuments.containsKey(_documentPath.id + '/' + _documentPath.database)) return CouchHandler.cachedDocuments[_documentPath.id + '/' + _documentPath.database]
            return Document.get(_documentPath.id, _documentPath.database)
        } else {
            return _parent?.getDocument()
        }
    }

    @JsonIgnore
    boolean isMirrored() {
        _documentPath != null
    }

    @JsonIgnore
    Cargo mirror(Document d) {
        setDocument(d)
        if (d.cargo != null) {
            root = d.cargo.root
        }
        mirrors.put(this, d)
        return this
    }

    /**
     * It climbs _parent to the topmost Cargo. There, if mirrored, root is copied into the
     * document's cargo and a save thread is started unless one is pending, in which case that
     * thread saves again when done; the thread waits 3 ms, saves, logs any error result or
     * exception, and clears the queue field in finally so a failed save never blocks later ones.
     * Every Cargo passed on the way up also schedules its own _update thread after 5 ms.
     */
    private synchronized void synchronize() {
        if (_parent == null) {
            if (_documentPath != null) {
                // This runs on every call, even while a save is already queued, so the document's
                // cargo is updated before any new save is considered.
                this.document.cargo.root = this.root
                if (!_documentSynchronizeQueue) {
                    _documentSynchronizeQueue = Thread.start {
                        Thread.sleep(3)
                        try {
                            this.document.save().tap {
                                if (it.error) {
                                    Command.debug('Error ' + this.document._id + ' in Cargo.synchronize()')
                                    Command.debug(it.error)
                                }
                            }
                            Command.println('Saved Cargo to Document. ' + this.keys().toString() + ' -> ' + this.document._id)
                        } catch (Exception e) {
                            Command.debug('Error ' + this.document._id + ' in Cargo.synchronize()')
                            e.printStackTrace()
                        } finally {
                            synchronized (this) {
                                this._documentSynchronizeQueue = null
                                // A change that came while this save was pending is saved now
                                if (_documentSynchronizeAgain) { _documentSynchronizeAgain = false; synchronize() }
                            }
                        }
                    }
                } else {
                    _documentSynchronizeAgain = true
                    Command.println('Queued Cargo.synchronize() for ' + this.document._id)
                }
            }
        } else {
            _parent.synchronize()
        }
        // At most one pending _update per instance; exceptions are printed, and the field is
        // cleared in finally so later changes can schedule again.
        if (!_satelliteSynchronizeQueue) {
            _satelliteSynchronizeQueue = Thread.start {
                Thread.sleep(5)
                try {
                    this._update()
                } catch (Exception e) {
                    e.printStackTrace()
                } finally {
                    this._satelliteSynchronizeQueue = null
                }
            }
        }
    }

    @Override
    boolean equals(def o) {
        if (o instanceof Cargo) {
            return this.root == o.root
        }
        return false
    }

    @JsonIgnore
    boolean isEmpty() {
        if (root.isEmpty()) return true
        for (def v : root.values()) {
            if (v instanceof Cargo) {
                if (!v.isEmpty()) return false
            } else if (v instanceof Map) {
                if (!v.isEmpty()) return false
            } else if (v instanceof List) {
                if (!v.isEmpty()) return false
            } else if (v) {
                return false
            }
        }
        return true
    }

    @JsonIgnore
    boolean exists(String flagPath) {
        if (flagPath == null) {
            Command.debug('Flag name cannot be null in EXISTS method.')
            return false
        }
        if (flagPath.contains('..')) {
            Command.debug('Flag name cannot contain multiple dots in a row.')
            return false
        }

        def path = flagPath.split('\\.')
        def val = root
        for (def p : path) {
            if (val instanceof List) p = p.toInteger()
            // An empty Cargo here is usually a placeholder that get left for a missing segment, so
            // such a segment still reads as absent.
            if (val[p] == null || (val[p] instanceof Map && val[p].isEmpty()) || (val[p] instanceof Cargo && val[p].isEmpty())) {
                Command.debug(flagPath + ' does not exist.')
                return false
            }
            val = val[p]
        }
        return true
    }

    @JsonIgnore
    List getList(def path) {
        def val = this.get(path)
        if (val instanceof List) {
            return val
        } else {
            if (val instanceof Cargo && val.isEmpty()) return []
            try {
                if (val instanceof Cargo) return val.values().clone()
                return val as List
            } catch (Exception e) {
                return [val]
            }
        }
    }

    //get this doc - default to 'value'
    @JsonIgnore
    def get() {
        if (root.size() == 1 && root.containsKey('value')) {
            return root['value']
        }
        return root
    }

    @JsonIgnore
    Integer getInteger(def path) {
        def val = path ? this.get(path) : this.get()
        if (val instanceof Number) {
            return val.intValue()
        } else {
            if (val instanceof Cargo && val.isEmpty()) return 0
            try {
                return val.toDouble().intValue()
            } catch (Exception e) {
                return 0
            }
        }
    }

    @JsonIgnore
    Integer getRoundedInteger(def path) {
        def val = path ? this.get(path) : this.get()
        if (val instanceof Number) {
            return val.round().intValue()
        } else {
            if (val instanceof Cargo && val.isEmpty()) return 0
            try {
                return val.toDouble().round().intValue()
            } catch (Exception e) {
                return 0
            }
        }
    }

    @JsonIgnore
    Boolean getBool(def path) {
        def val = path ? this.get(path) : this.get()
        if (val) return true
        return false
    }

    @JsonIgnore
    Number getNumber(def path) {
        def val = path ? this.get(path) : this.get()
        if (val instanceof Number) {
            return val
        } else {
            if (val instanceof Cargo && val.isEmpty()) return 0L
            try {
                def stringValue = val.toString()
                if (stringValue.contains('.')) {
                    return Double.parseDouble(stringValue)
                } else {
                    return Long.parseLong(stringValue)
                }
            } catch (Exception e) {
                return 0L
            }
        }
    }

    @JsonIgnore
    String getString(def path) {
        def val = path ? this.get(path) : this.get()
        if (val instanceof String) {
            return val
        } else {
            if (val instanceof Cargo && val.isEmpty()) return ""
            try {
                return val.toString()
            } catch (Exception e) {
                return ""
            }
        }
    }

    @JsonIgnore
    List values() {
        return keys().collect({ this.get(it) })
    }

    @JsonIgnore
    Set keys() {
        return root.keySet()
    }

    @JsonIgnore
    int size() {
        return root.size()
    }

    @JsonIgnore
    void each(Closure c) {
        if (c.maximumNumberOfParameters == 2) {
            keys().each {
                c.call(it, this.get(it))
            }
        } else if (c.maximumNumberOfParameters == 1) {
            keys().each {
                c.call(this.get(it))
            }
        } else {
            keys().each {
                c.call()
            }
        }
    }

    @JsonIgnore
    List collect(Closure c) {
        if (c.maximumNumberOfParameters == 2) {
            return keys().collect {
                c.call(it, this.get(it))
            }
        } else if (c.maximumNumberOfParameters == 1) {
            return keys().collect {
                c.call(this.get(it))
            }
        } else {
            return keys().collect {
                c.call()
            }
        }
    }

    @JsonIgnore
    String combine(Closure collect) {
        return this.collect(collect).join('')
    }

    @JsonIgnore
    def asType(Class type) {
        if (Cargo.isAssignableFrom(type) && type != Cargo) {
            // Dynamically create an instance of the subclass
            try {
                def cargo = type.newInstance()
                cargo.root = this.root
                cargo._parent = this._parent
                return cargo
            } catch (Exception e) {
                Command.error("Error converting to subclass of Cargo: ${e.message}")
                e.printStackTrace()
                return null
            }
        } else if (type == List) {
            return this.values()
        } else if (type == Set) {
            return this.values().toSet()
        } else if (type == Map) {
            return this.root
        } else if (type == Cargo) {
            return this
        } else if (type == String) {
            return this.toString()
        } else if (type == Boolean) {
            return this.asBoolean()
        }
        if (root.value != null && root.value.getClass() == type) return root.value
        return null
    }

    @JsonIgnore
    List paginate(int page, int size) {
        return this.values().toList().subList((page - 1) * size, Math.min(page * size, root.size()))
    }

    @JsonIgnore
    List paginate(int page, int size, Closure sort) {
        return this.sort(sort).toList().subList((page - 1) * size, Math.min(page * size, root.size()))
    }

    @JsonIgnore
    List paginate(int page, int size, Closure sort, Closure collect) {
        return this.collect(collect).sort(sort).subList((page - 1) * size, Math.min(page * size, root.size()))
    }

    @JsonIgnore
    List sort(Closure c) {
        if (c.maximumNumberOfParameters == 4) {
            return this.entrySet().toList().sort { a, b -> c.call(a.key, a.value, b.key, b.value) }
        } else if (c.maximumNumberOfParameters == 2) {
            return this.entrySet().toList().sort { a, b -> c.call(a.value, b.value) }
        } else {
            return this.entrySet().toList().sort { c.call(it) }
        }
    }

    @JsonIgnore
    List findAll(Closure c) {
        if (c.maximumNumberOfParameters == 2) {
            return this.entrySet().toList().findAll { it -> c.call(it.key, it.value) }.collect { this.get(it.key) }
        } else {
            return this.entrySet().toList().findAll { it -> c.call(it.value) }.collect { this.get(it.key) }
        }
    }

    @JsonIgnore
    List findAllKeys(Closure c) {
        if (c.maximumNumberOfParameters == 2) {
            return this.entrySet().toList().findAll { it -> c.call(it.key, it.value) }.collect { it.key }
        } else {
            return this.entrySet().toList().findAll { it -> c.call(it.value) }.collect { it.key }
        }
    }

    @JsonIgnore
    def find(Closure c) {
        if (c.maximumNumberOfParameters == 2) {
            def r = this.entrySet().find { it -> c.call(it.key, it.value) }
            return this.get(r?.key)
        } else {
            def r = this.entrySet().find { it -> c.call(it.value) }
            return this.get(r?.key)
        }
    }

    @JsonIgnore
    def findKey(Closure c) {
        if (c.maximumNumberOfParameters == 2) {
            def r = this.entrySet().find { it -> c.call(it.key, it.value) }
            return r?.key
        } else {
            def r = this.entrySet().find { it -> c.call(it.value) }
            return r?.key
        }
    }

    @JsonIgnore
    Set<Map.Entry> entrySet() {
        List entries = []
        keys().each { it ->
            entries << [key: it, value: this.get(it)]
        }
        return entries
    }

    @JsonIgnore
    List<Map.Entry> reverse() {
        return this.entrySet().toList().reverse()
    }

    @JsonIgnore
    Map map() {
        def map = [:]
        this.keys().each { k ->
            map[k] = this.get(k)
        }
        return map
    }

    @JsonIgnore
    Integer count(Closure c) {
        if (c.maximumNumberOfParameters == 2) {
            return this.entrySet().count { c.call(it.key, it.value) }
        } else {
            return this.values().count { value -> c.call(value) }
        }
    }

    @JsonIgnore
    boolean any(Closure c) {
        if (c.maximumNumberOfParameters == 2) {
            return this.entrySet().any { c.call(it.key, it.value) }
        } else {
            return this.entrySet().any { c.call(it.value) }
        }
    }

    @JsonIgnore
    boolean every(Closure c) {
        if (c.maximumNumberOfParameters == 2) {
            return this.entrySet().every { c.call(it.key, it.value) }
        } else {
            return this.entrySet().every { c.call(it.value) }
        }
    }

    @JsonIgnore
    def first() {
        return this.get(keys().first() as String)
    }

    @JsonIgnore
    def last() {
        return this.get(keys().last() as String)
    }

    //get
    def get(String flagPath) {
        if (flagPath == null) {
            Command.debug('Flag name cannot be null in GET method.')
            return null
        }
        if (flagPath.contains('..')) {
            Command.debug('Flag name cannot contain multiple dots in a row.')
            return null
        }

        def path = flagPath.split('\\.')
        def val = root
        for (def p : path) {
            // Under a list, the segment is turned into an integer index; text that is not a number
            // throws.
            if (val instanceof List) p = p.toInteger()
            if (val[p] == null) val[p] = new Cargo(this)
            if (val[p] instanceof Map) {
                val[p] = new Cargo(val[p] as Map)
                val = val[p]
                val.set_parent(this)
            } else {
                val = val[p]
                if (val instanceof Cargo && val.get_parent() == null) {
                    val.set_parent(this)
                }
            }
        }
        return val
    }

    // getDefaulted
    def getDefaulted(Object defaultValue) {
        // Same as below, on the 'value' key.
        getDefaulted('value', defaultValue)
    }

    def getDefaulted(String flagPath, Object defaultValue, boolean setIfNotExists = true) {
        // Because of exists' rule, a stored empty map or empty Cargo counts as missing and is
        // overwritten, while a stored 0 or false is kept.
        if (exists(flagPath)) return this.get(flagPath)
        if (setIfNotExists) {
            // Writing the default triggers synchronize. Reading it back through get means a Map
            // default is returned wrapped as a Cargo, not as the map passed in.
            this.set(flagPath, defaultValue)
            return this.get(flagPath)
        }
        return defaultValue
    }

    // getOrDefault
    def getOrDefault(Object valueOtherwise) {
        getOrDefault('value', valueOtherwise)
    }

    def getOrDefault(String flagPath, Object valueOtherwise) {
        // This never writes: a missing path gives back the raw default object.
        getDefaulted(flagPath, valueOtherwise, false)
    }

    //set
    def set(Object value) {
        set('value', value)
    }

    /**
     * A path with no dot, or whose only dot is its first character, is written straight into root
     * as a literal key and returns null. Otherwise it splits at the last dot: set('a.b.c', 1)
     * fetches 'a.b' through get, which creates missing parents, writes key 'c', and returns the
     * value.
     */
    def set(String flagPath, Object value) {
        if (flagPath == null) {
            Command.error('Flag name cannot be null in SET method.')
            return null
        }
        if (flagPath.contains('..')) {
            Command.error('Flag name cannot contain multiple dots in a row.')
            return null
        }
        def split = []
        def i = flagPath.lastIndexOf('.')
        def j = i + 1
        if (i <= 0) {
            this.root[flagPath] = value
            this.synchronize()
            return null
        } else {
            split[0] = flagPath.substring(0, i)
            split[1] = flagPath.substring(j)
            def parent = this.get(split[0])
            // Under a list, the last segment becomes a numeric index, so the element at that
            // position is replaced.
            if (parent instanceof List) split[1] = split[1].toInteger()
            parent[split[1]] = value
            this.synchronize()
            return value
        }
    }

    def setNext(Object value) {
        // The search starts from root's last key read as an integer, or 1 when root is empty or
        // that key reads as 0. It then moves up past taken keys, so keys '1', '2', '3' give '4'. A
        // last key that is not a number throws NumberFormatException.
        def nextIndex = 1
        if (!keys().isEmpty()) nextIndex = (keys()?.last() as String)?.toInteger() ?: nextIndex
        while (this.root[nextIndex.toString()] != null) {
            nextIndex++
        }
        return this.set(nextIndex.toString(), value)
    }

    //delete
    void delete() {
        delete('value')
    }

    /**
     * A top-level key is removed from root. A nested path fetches the parent through get and calls
     * remove on it; under a list, the last segment becomes an int index, so the element at that
     * position is removed.
     */
    void delete(String flagPath) {
        if (flagPath == null) {
            Command.debug('Flag name cannot be null in DELETE method.')
            return
        }
        if (flagPath.contains('..')) {
            Command.debug('Flag name cannot contain multiple dots in a row.')
            return
        }

        def split = []
        def i = flagPath.lastIndexOf('.')
        def j = i + 1
        if (i <= 0) {
            this.root.remove(flagPath)
            this.synchronize()
            return
        }

        split[0] = flagPath.substring(0, i)
        split[1] = flagPath.substring(j)
        def nestedFlag = this.get(split[0])
        if (nestedFlag instanceof List) split[1] = split[1].toInteger()
        // A map parent comes back wrapped as a Cargo, whose own remove is the list form
        (nestedFlag instanceof Cargo ? nestedFlag.root : nestedFlag).remove(split[1])
        this.synchronize()
    }

    //increment
    def inc(Object num = 1) {
        inc('value', num)
    }

    /**
     * A missing or falsy top-level value counts as 0, and an empty Cargo left by an earlier get is
     * replaced by num: with 'n' at 5, inc('n', 2) gives 7, and with 'n' missing it gives 2.
     * Groovy's + also applies to non-numbers, so a stored '5' becomes '51'. A nested path fetches
     * its parent through get. The new value is returned.
     */
    def inc(String flagPath, Object num = 1) {
        if (flagPath == null) {
            Command.error('Flag name cannot be null in INCREMENT method.')
            return null
        }

        if (flagPath.contains('..')) {
            Command.error('Flag name cannot contain multiple dots in a row.')
            return null
        }

        // normal object flag. i.e. just 'key', not nested 'key0.key1.key2'
        def i = flagPath.lastIndexOf('.')
        def j = i + 1
        if (i <= 0) {
            def oldValue = this.root[flagPath] ?: 0
            if (oldValue instanceof Cargo && oldValue.isEmpty()) {
                this.root[flagPath] = num
            } else {
                this.root[flagPath] = oldValue + num
            }
            this.synchronize()
            return this.root[flagPath]
        }

        def split = []
        split[0] = flagPath.substring(0, i)
        split[1] = flagPath.substring(j)
        def nestedFlag = this.get(split[0])
        if (nestedFlag instanceof List) split[1] = split[1].toInteger()
        nestedFlag[split[1]] = (nestedFlag[split[1]] ?: 0) + num
        this.synchronize()
        return nestedFlag[split[1]]
    }

    //decrement
    def dec(Object num = 1) {
        return dec('value', num)
    }

    /**
     * Mirrors inc with subtraction: a missing key with the default step gives -1, and an empty
     * Cargo becomes -num.
     */
    def dec(String flagPath, Object num = 1) {
        if (flagPath == null) {
            Command.error('Flag name cannot be null in DECREMENT method.')
            return null
        }

        if (flagPath.contains('..')) {
            Command.error('Flag name cannot contain multiple dots in a row.')
            return null
        }

        //normal object flag. i.e. just 'key', not nested 'key0.key1.key2'
        def i = flagPath.lastIndexOf('.')
        def j = i + 1
        if (i <= 0) {
            def oldValue = this.root[flagPath] ?: 0
            if (oldValue instanceof Cargo && oldValue.isEmpty()) {
                this.root[flagPath] = -num
            } else {
                this.root[flagPath] = oldValue - num
            }
            this.synchronize()
            return this.root[flagPath]
        }
        def split = []
        split[0] = flagPath.substring(0, i)
        split[1] = flagPath.substring(j)
        def nestedFlag = this.get(split[0])
        if (nestedFlag instanceof List) split[1] = split[1].toInteger()
        nestedFlag[split[1]] = (nestedFlag[split[1]] ?: 0) - num
        this.synchronize()
        return nestedFlag[split[1]]
    }

    def next() {
        // Only a root holding just the 'value' key is handled; any other shape returns null.
        if (root.size() == 1 && root.containsKey('value')) {
            this.set('value', root['value'] + 1)
            return this.get('value')
        }
        return null
    }

    def previous() {
        // Same single-'value' guard as next; otherwise returns null.
        if (root.size() == 1 && root.containsKey('value')) {
            def old = root['value']
            this.set('value', root['value'] - 1)
            return old
        }
        return null
    }

    //boolean flip
    boolean toggle() {
        toggle('value')
    }

    /**
     * Stores the Groovy negation of the current value, so missing, null, 0 and empty Cargo become
     * true, and any truthy value becomes false. Returns the stored result; under a list parent,
     * the last segment is used as an index.
     */
    boolean toggle(String flagPath) {
        if (flagPath == null) {
            Command.error('Flag name cannot be null in TOGGLE method.')
            return false
        }
        if (flagPath.contains('..')) {
            Command.error('Flag name cannot contain multiple dots in a row.')
            return false
        }

        //normal object flag. i.e. just 'key', not nested 'key0.key1.key2'
        def i = flagPath.lastIndexOf('.')
        def j = i + 1
        if (i <= 0) {
            this.root[flagPath] = !this.root[flagPath]
            this.synchronize()
            return this.root[flagPath]
        }

        def split = []
        split[0] = flagPath.substring(0, i)
        split[1] = flagPath.substring(j)
        def nestedFlag = this.get(split[0])
        if (nestedFlag instanceof List) split[1] = split[1].toInteger()
        nestedFlag[split[1]] = !nestedFlag[split[1]]
        this.synchronize()
        return nestedFlag[split[1]]
    }

    def append(Object value) {
        append('value', value)
    }

    /**
     * Builds a new list with + instead of changing the old one in place: a missing, falsy or
     * empty-Cargo target starts from [], and a list value is concatenated element by element. The
     * top-level form returns null and the nested form returns the value.
     */
    def append(String flagPath, Object value) {
        if (flagPath == null) {
            Command.debug('Flag name cannot be null in APPEND method.')
            return null
        }

        if (flagPath.contains('..')) {
            Command.debug('Flag name cannot contain multiple dots in a row.')
            return null
        }

        //normal object flag. i.e. just 'key', not nested 'key0.key1.key2'
        def i = flagPath.lastIndexOf('.')
        def j = i + 1
        if (i <= 0) {
            this.root[flagPath] = (this.root[flagPath] ?: []) + value
            this.synchronize()
            return null
        }

        def split = []
        split[0] = flagPath.substring(0, i)
        split[1] = flagPath.substring(j)
        def nestedFlag = this.get(split[0])
        nestedFlag[split[1]] = (nestedFlag[split[1]] ?: []) + value
        this.synchronize()
        return value
    }

    def remove(Object value) {
        remove('value', value)
    }

    /**
     * List minus takes out every element equal to value, so [1, 2, 1] minus 1 gives [2]; a missing
     * target is stored as an empty list.
     */
    def remove(String flagPath, Object value) {
        if (flagPath == null) {
            Command.debug('Flag name cannot be null in REMOVE method.')
            return null
        }

        if (flagPath.contains('..')) {
            Command.debug('Flag name cannot contain multiple dots in a row.')
            return null
        }

        //normal object flag. i.e. just 'key', not nested 'key0.key1.key2'
        def i = flagPath.lastIndexOf('.')
        def j = i + 1
        if (i <= 0) {
            this.root[flagPath] = (this.root[flagPath] ?: []) - value
            this.synchronize()
            return null
        }

        def split = []
        split[0] = flagPath.substring(0, i)
        split[1] = flagPath.substring(j)
        def nestedFlag = this.get(split[0])
        nestedFlag[split[1]] = (nestedFlag[split[1]] ?: []) - value
        this.synchronize()
        return value
    }

    //clear
    void clear() {
        // Empties the map in place, so any document cargo that shares this root map after mirror
        // is emptied too, before synchronize runs.
        root.clear()
        this.synchronize()
    }

    def takeFromSet(Object value) {
        takeFromSet('value', value)
    }

    /**
     * Removes every equal element in place, but only when the target is a List; otherwise nothing
     * changes, yet synchronize still runs and the value is returned.
     */
    def takeFromSet(String flagPath, Object value) {
        if (flagPath == null) {
            Command.debug('Flag name cannot be null in takeFromSet method.')
            return null
        }

        if (flagPath.contains('..')) {
            Command.debug('Flag name cannot contain multiple dots in a row.')
            return null
        }

        //normal object flag. i.e. just 'key', not nested 'key0.key1.key2'
        def i = flagPath.lastIndexOf('.')
        def j = i + 1
        if (i <= 0) {
            if (this.root[flagPath] instanceof List) this.root[flagPath].removeAll { it == value }
            this.synchronize()
            return value
        }

        def split = []
        split[0] = flagPath.substring(0, i)
        split[1] = flagPath.substring(j)
        def nestedFlag = this.get(split[0])
        if (nestedFlag[split[1]] instanceof List) nestedFlag[split[1]].removeAll { it == value }
        this.synchronize()
        return value
    }

    def addToSet(Object value) {
        addToSet('value', value)
    }

    /**
     * A target that is missing or not a List is first replaced by an empty list. The value is
     * added only if absent, so ['a'] stays ['a'] when 'a' is added and becomes ['a', 'b'] when 'b'
     * is added.
     */
    def addToSet(String flagPath, Object value) {
        if (flagPath == null) {
            Command.debug('Flag name cannot be null in addToSet method.')
            return null
        }

        if (flagPath.contains('..')) {
            Command.debug('Flag name cannot contain multiple dots in a row.')
            return null
        }

        //normal object flag. i.e. just 'key', not nested 'key0.key1.key2'
        def i = flagPath.lastIndexOf('.')
        def j = i + 1
        if (i <= 0) {
            if (!(this.root[flagPath] instanceof List)) this.root[flagPath] = []
            if (!this.root[flagPath].contains(value)) this.root[flagPath] += value
            this.synchronize()
            return value
        }

        def split = []
        split[0] = flagPath.substring(0, i)
        split[1] = flagPath.substring(j)
        def nestedFlag = this.get(split[0])
        if (!(nestedFlag[split[1]] instanceof List)) nestedFlag[split[1]] = []
        if (!nestedFlag[split[1]].contains(value)) nestedFlag[split[1]] += value
        this.synchronize()
        return value
    }

    boolean contains(Object value) {
        contains('value', value)
    }

    /**
     * True only when the target is a List that contains value; a missing or non-list target gives
     * false. The nested form still fetches its parent through get, which can add empty
     * placeholders.
     */
    boolean contains(String flagPath, Object value) {
        if (flagPath == null) {
            Command.debug('Flag name cannot be null in contains method.')
            return false
        }

        if (flagPath.contains('..')) {
            Command.debug('Flag name cannot contain multiple dots in a row.')
            return false
        }

        //normal object flag. i.e. just 'key', not nested 'key0.key1.key2'
        def i = flagPath.lastIndexOf('.')
        def j = i + 1
        if (i <= 0) {
            if (!(this.root[flagPath] instanceof List)) return false

            return this.root[flagPath].contains(value)
        }

        def split = []
        split[0] = flagPath.substring(0, i)
        split[1] = flagPath.substring(j)
        def nestedFlag = this.get(split[0])
        if (!(nestedFlag[split[1]] instanceof List)) return false

        return nestedFlag[split[1]].contains(value)
    }
}
