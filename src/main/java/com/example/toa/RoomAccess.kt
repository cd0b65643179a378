package com.example.toa

import android.content.Context
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Shared room-access policy. A room with no `access` field reads as PUBLIC.
 */
object RoomAccess {
    private const val TAG = "RoomAccess"

    const val PUBLIC = "public"
    const val MEMBERS = "members"
    const val PRIVATE = "private"

    // Membership-request lifecycle statuses.
    const val REQUEST_PENDING = "pending"
    const val REQUEST_APPROVED = "approved"
    const val REQUEST_DECLINED = "declined"

    /** Normalize a raw `access` value. Anything missing/unknown is PUBLIC. */
    fun normalize(raw: String?): String = when (raw) {
        // Matching is exact, so a value such as "Private" or "MEMBERS" reads as PUBLIC.
        MEMBERS, PRIVATE -> raw
        else -> PUBLIC
    }

    fun accessOf(roomSnap: DataSnapshot): String =
        normalize(roomSnap.child("access").getValue(String::class.java))

    fun isGated(access: String): Boolean = access == MEMBERS || access == PRIVATE

    /** Short human label for the access level. */
    fun label(access: String): String = when (access) {
        MEMBERS -> "Members only"
        PRIVATE -> "Private"
        else -> "Public"
    }

    /**
     * Whether [uid] is the room's admin, one of its `admins`, or flagged in its
     * `members` node. An empty [uid] is never a member.
     */
    fun isMember(roomSnap: DataSnapshot, uid: String): Boolean {
        // Checked before any child lookup, so an empty uid never matches an empty `admin` field.
        if (uid.isEmpty()) return false
        if (roomSnap.child("admin").getValue(String::class.java) == uid) return true
        // Both maps need a literal true. A false or non-boolean entry does not count.
        if (roomSnap.child("admins").child(uid).getValue(Boolean::class.java) == true) return true
        return roomSnap.child("members").child(uid).getValue(Boolean::class.java) == true
    }

    /** True if a push to this room can be delivered to [uid]. Public rooms
     *  accept everyone; gated rooms only their members. */
    fun canReceive(roomSnap: DataSnapshot, uid: String): Boolean =
        !isGated(accessOf(roomSnap)) || isMember(roomSnap, uid)

    /** Whether the room is visible to this viewer. Private rooms are hidden
     *  from everyone but their members; public and members rooms show to all. */
    fun isVisible(roomSnap: DataSnapshot, uid: String): Boolean =
        accessOf(roomSnap) != PRIVATE || isMember(roomSnap, uid)

    /**
     * True if [uid] is allowed to receive for the room with [roomId].
     *
     * Reads the room's `access` first; public rooms pass at once. For gated
     * rooms the whole room is read and judged by [isMember]. If the `access`
     * read fails the whole room is read and judged by [canReceive]; if a
     * whole-room read fails the result is "not allowed". [onResult] is
     * reached on every path.
     */
    fun checkCanReceive(roomId: String, uid: String, onResult: (Boolean) -> Unit) {
        val roomRef = Firebase.database.reference.child("prayerRooms/$roomId")
        // Only the `access` field is fetched first, so public rooms never download the whole room.
        roomRef.child("access").get()
            .addOnSuccessListener { accessSnap ->
                if (!isGated(normalize(accessSnap.getValue(String::class.java)))) {
                    // Members-only and private rooms both take the whole-room branch.
                    onResult(true) // public: never gated
                } else {
                    // Gated room: read the whole room in one go and judge it
                    // by the same [isMember] used elsewhere.
                    roomRef.get()
                        .addOnSuccessListener { snap -> onResult(isMember(snap, uid)) }
                        // Gated room, membership not readable: treat as NOT allowed.
                        .addOnFailureListener { e ->
                            Log.w(TAG, "Could not read members of ${roomId} — suppressing: ${e.message}")
                            // A read failure denies delivery rather than reaching possible
                            // non-members.
                            onResult(false)
                        }
                }
            }
            .addOnFailureListener { e ->
                // Access unknown: read the whole room and judge it by [canReceive].
                Log.w(TAG, "Could not read access of ${roomId} — reading room: ${e.message}")
                // [canReceive] re-reads `access` from the full snapshot, so a public room still
                // passes here.
                roomRef.get()
                    .addOnSuccessListener { snap -> onResult(canReceive(snap, uid)) }
                    .addOnFailureListener { e2 ->
                        Log.w(TAG, "Could not read room ${roomId} — suppressing: ${e2.message}")
                        // Both reads failed, so nothing is known and delivery is denied.
                        onResult(false)
                    }
            }
    }

    // ── Join-on-demand ────────────────────────────────────────────────
    // Join requests live in roomJoinRequests/$roomId/$uid.

    /** The display name a join request carries. Anonymous users use the
     *  stored guest nickname; others their display name, else their e-mail.
     *  Falls back to "Guest" and is capped at 60 characters. */
    fun displayName(ctx: Context): String {
        // A signed-out caller has no user and falls through to "Guest".
        val user = Firebase.auth.currentUser
        val name = if (user?.isAnonymous == true) {
            ctx.getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                .getString("guest_nickname", null)
        } else {
            // A blank display name falls back to the e-mail.
            user?.displayName?.takeIf { it.isNotBlank() } ?: user?.email?.takeIf { it.isNotBlank() }
        }
        // Trim comes before the cap. For example, "  Sam  " gives "Sam", a blank nickname gives
        // "Guest", and a 70-character name keeps its first 60.
        return (name?.trim()?.takeIf { it.isNotEmpty() } ?: "Guest").take(60)
    }

    /** Create or overwrite the caller's join request with a pending status. */
    fun requestToJoin(ctx: Context, roomId: String, onDone: (Boolean, String?) -> Unit) {
        // Returns without writing when no one is signed in.
        val uid = Firebase.auth.currentUser?.uid ?: return onDone(false, "Not signed in")
        // setValue replaces the whole node, so an earlier approved or declined status goes back to
        // pending.
        Firebase.database.reference
            .child("roomJoinRequests/$roomId/$uid")
            .setValue(mapOf(
                "name" to displayName(ctx),
                "requestedAt" to System.currentTimeMillis(),
                "status" to REQUEST_PENDING
            ))
            .addOnSuccessListener { onDone(true, null) }
            .addOnFailureListener { e -> onDone(false, e.message) }
    }

    /** Remove the caller's own join request. */
    fun cancelRequest(roomId: String, onDone: (Boolean, String?) -> Unit) {
        val uid = Firebase.auth.currentUser?.uid ?: return onDone(false, "Not signed in")
        // Removes the request whatever its status.
        Firebase.database.reference
            .child("roomJoinRequests/$roomId/$uid")
            .removeValue()
            .addOnSuccessListener { onDone(true, null) }
            .addOnFailureListener { e -> onDone(false, e.message) }
    }

}
