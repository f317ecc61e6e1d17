/*
 * Reads, writes and watches one match's state under matches/<matchId> in Firebase Realtime
 * Database, and keepSynced holds a local copy of that node. loadOnce and observe both map
 * snapshots to MatchState, and stop detaches only the listener that observe last stored.
 */
package com.brilevia.cricketlive

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/** Live score storage via Firebase Realtime Database (kept synced locally). */
class ScoreRepository(matchId: String) {
    private val ref: DatabaseReference = FirebaseDatabase.getInstance()
        .getReference("matches").child(matchId)
    private var listener: ValueEventListener? = null

    init { ref.keepSynced(true) }

    /** Grab the current state once; null if missing, unreadable or cancelled. */
    fun loadOnce(onResult: (MatchState?) -> Unit) {
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) {
                // Yields null when the node is empty or cannot be mapped to MatchState.
                onResult(runCatching { s.getValue(MatchState::class.java) }.getOrNull())
            }
            override fun onCancelled(e: DatabaseError) { onResult(null) }
        })
    }

    /**
     * setValue replaces the whole node with this state.
     */
    fun publish(state: MatchState) { ref.setValue(state) }

    fun observe(onChange: (MatchState) -> Unit) {
        listener = object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) {
                // Snapshots that map to null are skipped and cancellation is ignored, so onChange
                // only ever receives a state.
                s.getValue(MatchState::class.java)?.let(onChange)
            }
            override fun onCancelled(e: DatabaseError) {}
        }.also { ref.addValueEventListener(it) }
    }

    fun stop() { listener?.let { ref.removeEventListener(it) } }
}
