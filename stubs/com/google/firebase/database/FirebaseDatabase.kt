// Stand-in for Firebase Realtime Database, which no registry here serves: one in-process database
// per process, shared by the app's screens. Values are stored by path as plain data (Gson), so every
// read builds a new object of the asked class. Listeners are called on the main thread, posted after
// the call returns. Only the members that the app calls.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement

private val gson = Gson()

class FirebaseDatabase private constructor() {
    internal val values = HashMap<String, JsonElement>()
    internal val listeners = HashMap<String, MutableList<ValueEventListener>>()
    var isPersistenceEnabled = false
        private set

    fun setPersistenceEnabled(enabled: Boolean) { isPersistenceEnabled = enabled }
    fun getReference(path: String) = DatabaseReference(this, path.trim('/'))

    companion object {
        private val shared by lazy { FirebaseDatabase() }
        @JvmStatic fun getInstance() = shared
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: String) {
    fun child(name: String) = DatabaseReference(db, "$path/${name.trim('/')}")
    /**
     * This does nothing here, while Firebase keeps the path's data synced in its local cache.
     */
    fun keepSynced(keep: Boolean) {}

    fun setValue(value: Any) {
        db.values[path] = gson.toJsonTree(value)
        // Only listeners on this exact path hear the write here; Firebase also notifies listeners
        // on parent and child paths.
        db.listeners[path]?.toList()?.forEach { tell(it, once = false) }
    }

    fun addValueEventListener(l: ValueEventListener): ValueEventListener {
        db.listeners.getOrPut(path) { mutableListOf() }.add(l)
        tell(l, once = false)
        return l
    }

    fun addListenerForSingleValueEvent(l: ValueEventListener) = tell(l, once = true)
    fun removeEventListener(l: ValueEventListener) { db.listeners[path]?.remove(l) }

    private fun tell(l: ValueEventListener, once: Boolean) {
        val snapshot = DataSnapshot(db.values[path])
        Handler(Looper.getMainLooper()).post {
            if (once || db.listeners[path]?.contains(l) == true) l.onDataChange(snapshot)
        }
    }
}

class DataSnapshot internal constructor(private val value: JsonElement?) {
    fun <T> getValue(type: Class<T>): T? = value?.let { gson.fromJson(it, type) }
}

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
