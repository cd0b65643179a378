// Stand-in for Firebase Realtime Database (firebase-database, not served): a small working in-memory
// tree database in the process, with only the members this app calls. Writes change the tree at once;
// listeners hear of every change on the main looper, as on a phone. One database per Application,
// so each Robolectric test starts empty.
package com.google.firebase.database

import android.app.ActivityThread
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    // The tree: maps of child key to value, leaves String, Long, Double or Boolean. A write builds new
    // maps along its paths and shares the rest, so a map is never changed once stored.
    private var root: Any? = null
    private val registrations = ArrayList<Registration>()
    private val main = Handler(Looper.getMainLooper())
    private var lastPush = 0L

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    private class Registration(val query: Query, val listener: Any, var last: Any?) {
        var active = true
    }

    @Synchronized internal fun read(query: Query): DataSnapshot = DataSnapshot(query.path.lastOrNull(), query.view(root))

    /** Writes each path's value (null removes) as one change, then tells the listeners. */
    @Synchronized internal fun write(changes: Map<List<String>, Any?>): Task<Void> {
        for ((path, value) in changes) root = put(root, path, 0, normalize(value))
        for (r in registrations) {
            val now = r.query.view(root)
            if (now != r.last) { val before = r.last; r.last = now; post(r, before, now) }
        }
        return Tasks.forResult(null)
    }

    @Synchronized internal fun transact(ref: DatabaseReference, handler: Transaction.Handler) {
        val result = handler.doTransaction(MutableData(valueAt(root, ref.path)))
        if (result.success) write(mapOf(ref.path to result.data?.value))
        val snapshot = read(ref)
        main.post { handler.onComplete(null, result.success, snapshot) }
    }

    @Synchronized internal fun listen(query: Query, listener: Any) {
        val now = query.view(root)
        registrations += Registration(query, listener, now).also { post(it, null, now) }
    }

    @Synchronized internal fun unlisten(query: Query, listener: Any) {
        registrations.removeAll { r -> (r.listener === listener && r.query == query).also { if (it) r.active = false } }
    }

    // Push keys sort in the order they were made: a growing number written in ascending characters.
    @Synchronized internal fun pushKey(): String {
        lastPush = maxOf(System.currentTimeMillis() shl 12, lastPush + 1)
        return (10 downTo 0).joinToString("") { PUSH_CHARS[((lastPush shr (6 * it)) and 63).toInt()].toString() }
    }

    private fun post(r: Registration, before: Any?, now: Any?) = main.post {
        if (!r.active) return@post
        val key = r.query.path.lastOrNull()
        when (val l = r.listener) {
            is ValueEventListener -> l.onDataChange(DataSnapshot(key, now))
            is ChildEventListener -> {
                @Suppress("UNCHECKED_CAST") val old = before as? Map<String, Any> ?: emptyMap()
                @Suppress("UNCHECKED_CAST") val new = now as? Map<String, Any> ?: emptyMap()
                for ((k, v) in old) if (k !in new) l.onChildRemoved(DataSnapshot(k, v))
                var previous: String? = null
                for ((k, v) in new) {
                    if (k !in old) l.onChildAdded(DataSnapshot(k, v), previous)
                    else if (old[k] != v) l.onChildChanged(DataSnapshot(k, v), previous)
                    previous = k
                }
            }
        }
    }

    companion object {
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private var instance: FirebaseDatabase? = null
        private var app: Any? = null

        @JvmStatic @Synchronized fun getInstance(): FirebaseDatabase {
            val current = ActivityThread.currentApplication()
            if (instance == null || app !== current) { instance = FirebaseDatabase(); app = current }
            return instance!!
        }
    }
}

// Firebase's key order: keys that are whole numbers first, by number, then the rest as text.
internal val KEY_ORDER = Comparator<String> { a, b ->
    val x = a.toIntOrNull(); val y = b.toIntOrNull()
    if (x != null && y != null) x.compareTo(y) else if (x != null) -1 else if (y != null) 1 else a.compareTo(b)
}

internal fun split(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

internal fun valueAt(node: Any?, path: List<String>): Any? = path.fold(node) { n, k -> (n as? Map<*, *>)?.get(k) }

private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
    if (i == path.size) return value
    val map = TreeMap<String, Any>(KEY_ORDER)
    (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v!! }
    val child = put(map[path[i]], path, i + 1, value)
    if (child == null) map.remove(path[i]) else map[path[i]] = child
    return map.takeIf { it.isNotEmpty() }
}

// What Firebase stores: whole numbers as Long, other numbers as Double, maps as children, null as nothing.
private fun normalize(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Int, is Long, is Short, is Byte -> (value as Number).toLong()
    is Float, is Double -> (value as Number).toDouble()
    is Map<*, *> -> TreeMap<String, Any>(KEY_ORDER).apply {
        for ((k, v) in value) normalize(v)?.let { put(k.toString(), it) }
    }.takeIf { it.isNotEmpty() }
    else -> throw DatabaseException("Cannot store a value of type ${value.javaClass.name}")
}

/** Firebase's conversions: numbers between Long, Int and Double; anything else only as itself. */
internal fun <T> convert(value: Any?, type: Class<T>): T? {
    if (value == null) return null
    val number = value as? Number
    val out: Any? = when (type) {
        Long::class.java, Long::class.javaObjectType -> number?.toLong()
        Int::class.java, Int::class.javaObjectType -> number?.toInt()
        Double::class.java, Double::class.javaObjectType -> number?.toDouble()
        Boolean::class.java, Boolean::class.javaObjectType -> value as? Boolean
        else -> value.takeIf { type.isInstance(it) }
    }
    @Suppress("UNCHECKED_CAST")
    return (out ?: throw DatabaseException("Failed to convert a value of type ${value.javaClass.name} to ${type.name}")) as T
}

// Firebase's order of values for orderByChild: null, false, true, numbers, text, then children.
private fun rank(v: Any?): Int = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }

private val VALUE_ORDER = Comparator<Any?> { a, b ->
    val r = rank(a).compareTo(rank(b))
    if (r != 0) r else when (a) {
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is String -> a.compareTo(b as String)
        else -> 0
    }
}

open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    private val orderBy: List<String>? = null,
    private val limit: Int = 0
) {
    fun orderByChild(path: String): Query = Query(db, this.path, split(path), limit)

    fun limitToLast(limit: Int): Query = Query(db, path, orderBy, limit)

    fun get(): Task<DataSnapshot> = Tasks.forResult(db.read(this))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { db.listen(this, it) }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener = listener.also { db.listen(this, it) }

    fun removeEventListener(listener: ValueEventListener) = db.unlisten(this, listener)

    fun removeEventListener(listener: ChildEventListener) = db.unlisten(this, listener)

    /** This query's part of the tree: children in the query's order, the last [limit] of them. */
    internal fun view(root: Any?): Any? {
        val value = valueAt(root, path)
        if (value !is Map<*, *> || (orderBy == null && limit == 0)) return value
        var entries = value.entries.toList()
        if (orderBy != null) entries = entries.sortedWith(compareBy(VALUE_ORDER) { valueAt(it.value, orderBy) })
        if (limit > 0) entries = entries.takeLast(limit)
        return entries.associateTo(LinkedHashMap()) { it.key to it.value }
    }

    override fun equals(other: Any?) = other is Query && other.db === db && other.path == path &&
        other.orderBy == orderBy && other.limit == limit

    override fun hashCode() = path.hashCode()
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(db, path + split(pathString))

    fun push(): DatabaseReference = child(db.pushKey())

    fun setValue(value: Any?): Task<Void> = db.write(mapOf(path to value))

    /** Each key, which may be a path, is set to its value; null removes. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> = db.write(update.entries.associate { (k, v) -> path + split(k) to v })

    fun removeValue(): Task<Void> = setValue(null)

    fun runTransaction(handler: Transaction.Handler) = db.transact(this, handler)
}

class DataSnapshot internal constructor(val key: String?, private val data: Any?) {
    val value: Any? get() = data

    val children: Iterable<DataSnapshot>
        get() = (data as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    val childrenCount: Long get() = ((data as? Map<*, *>)?.size ?: 0).toLong()

    fun exists() = data != null

    fun hasChild(path: String) = child(path).exists()

    fun child(path: String) = split(path).let { DataSnapshot(it.lastOrNull() ?: key, valueAt(data, it)) }

    fun <T> getValue(valueType: Class<T>): T? = convert(data, valueType)
}

class MutableData internal constructor(value: Any?) {
    // Kotlin callers write both `data.value = x` and `data.setValue(x)`.
    var value: Any? = value
        @JvmName("assignValue") set

    fun setValue(value: Any?) { this.value = value }

    fun <T> getValue(valueType: Class<T>): T? = convert(value, valueType)
}

object Transaction {
    interface Handler {
        fun doTransaction(currentData: MutableData): Result
        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    class Result internal constructor(internal val success: Boolean, internal val data: MutableData?)

    fun success(resultData: MutableData) = Result(true, resultData)

    fun abort() = Result(false, null)
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}

// No rules are kept here, so nothing is ever refused: an error only has the shape the callers read.
class DatabaseError private constructor(val code: Int, val message: String) {
    fun toException() = DatabaseException(message)

    companion object {
        const val PERMISSION_DENIED = -3
    }
}

class DatabaseException(message: String) : RuntimeException(message)
