package com.example.toa

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Keeps this device subscribed to a per-room FCM topic (`room_<roomId>`) for each room the user
 * belongs to. The set of subscribed room ids is persisted so topics for rooms that are no longer
 * wanted can be unsubscribed later.
 */
object TopicSubscriptionManager {

    private const val TAG = "TopicSubscription"
    private const val PREFS_FILE = "toa_topic_subs"
    private const val KEY_SUBSCRIBED = "subscribed_room_ids"

    /**
     * Every character outside letters, digits and _.~%- becomes "_", for example "a b/c" gives
     * "room_a_b_c".
     */
    fun topicFor(roomId: String): String =
        "room_" + roomId.replace(Regex("[^a-zA-Z0-9_.~%-]"), "_")

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun subscribedRoomIds(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_SUBSCRIBED, emptySet()) ?: emptySet()

    internal fun record(context: Context, roomIds: Set<String>) {
        // Always pass a new set. The set returned by getStringSet must not be modified in place.
        prefs(context).edit().putStringSet(KEY_SUBSCRIBED, roomIds).apply()
    }

    /** Subscribe this device to [roomId]'s broadcast topic. No-op if already subscribed. */
    fun subscribe(context: Context, roomId: String) {
        // Blank ids, including any passed on by reconcile, are dropped without a topic call.
        if (roomId.isBlank()) return
        val appContext = context.applicationContext
        val current = subscribedRoomIds(appContext)
        if (roomId in current) return
        val topic = topicFor(roomId)
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnSuccessListener {
                // The set is re-read here rather than reusing current, so several subscribes
                // finishing in any order each add their own id. A failure records nothing, so a
                // later reconcile retries.
                record(appContext, subscribedRoomIds(appContext) + roomId)
                Log.d(TAG, "Subscribed to $topic (room=$roomId)")
            }
            .addOnFailureListener { e -> Log.w(TAG, "Subscribe to $topic failed: ${e.message}") }
    }

    /** Unsubscribe this device from [roomId]'s broadcast topic. No-op if not subscribed. */
    fun unsubscribe(context: Context, roomId: String) {
        if (roomId.isBlank()) return
        val appContext = context.applicationContext
        val current = subscribedRoomIds(appContext)
        if (roomId !in current) return
        val topic = topicFor(roomId)
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnSuccessListener {
                // Re-read for the same reason. A failed unsubscribe keeps the id recorded so it
                // can be retried.
                record(appContext, subscribedRoomIds(appContext) - roomId)
                Log.d(TAG, "Unsubscribed from $topic (room=$roomId)")
            }
            .addOnFailureListener { e -> Log.w(TAG, "Unsubscribe from $topic failed: ${e.message}") }
    }

    /**
     * Reconcile the device's local subscription set against the desired set of room ids.
     * Subscribes to rooms not yet subscribed and unsubscribes from rooms no longer desired.
     */
    fun reconcile(context: Context, desiredRoomIds: Set<String>) {
        val appContext = context.applicationContext
        val current = subscribedRoomIds(appContext)
        val toAdd = desiredRoomIds - current
        val toRemove = current - desiredRoomIds
        if (toAdd.isEmpty() && toRemove.isEmpty()) return
        Log.d(TAG, "Reconciling topics: +${toAdd.size} -${toRemove.size}")
        // The calls are asynchronous, and reconcile returns before any of them completes.
        toAdd.forEach { subscribe(appContext, it) }
        toRemove.forEach { unsubscribe(appContext, it) }
    }

    /** Unsubscribe from every currently-subscribed topic. */
    fun unsubscribeAll(context: Context) {
        val appContext = context.applicationContext
        // This walks a snapshot. Ids leave the stored set only as each unsubscribe succeeds.
        subscribedRoomIds(appContext).forEach { unsubscribe(appContext, it) }
    }
}
