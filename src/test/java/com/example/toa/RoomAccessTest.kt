/*
 * Robolectric tests cover RoomAccess's join-request writes and its receive rule, and read the
 * results straight from the Realtime Database. read() does a get and idles the main looper so the
 * listener has set the value before it returns. RoomAccess results come through callbacks, which
 * the tests collect into lists, pairs or maps before asserting.
 */
package com.example.toa

import android.os.Looper
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoomAccessTest {
    private val db = Firebase.database.reference

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun read(path: String): Any? {
        var value: Any? = null
        db.child(path).get().addOnSuccessListener { value = it.value }
        idle()
        return value
    }

    /**
     * The request is stored under roomJoinRequests/r1/uid with status REQUEST_PENDING, and
     * cancelling removes that node.
     */
    @Test fun joinRequestIsWrittenPendingAndCancelled() {
        Firebase.auth.signInAnonymously()
        val uid = Firebase.auth.currentUser!!.uid
        // Collects each callback's success flag in call order.
        val done = mutableListOf<Boolean>()
        RoomAccess.requestToJoin(RuntimeEnvironment.getApplication(), "r1") { ok, _ -> done += ok }
        idle()
        assertEquals(RoomAccess.REQUEST_PENDING, read("roomJoinRequests/r1/$uid/status"))
        RoomAccess.cancelRequest("r1") { ok, _ -> done += ok }
        idle()
        assertEquals(null, read("roomJoinRequests/r1/$uid"))
        // Both the request and the cancel report success, in the order they were made.
        assertEquals(listOf(true, true), done)
    }

    /**
     * Without a signed-in user, the callback runs before any idle with false and "Not signed in",
     * and nothing is written under roomJoinRequests.
     */
    @Test fun requestNeedsASignedInUser() {
        var result: Pair<Boolean, String?>? = null
        RoomAccess.requestToJoin(RuntimeEnvironment.getApplication(), "r1") { ok, e -> result = ok to e }
        assertEquals(false to "Not signed in", result)
        assertEquals(null, read("roomJoinRequests"))
    }

    @Test fun receiveRuleForPublicMembersAndPrivateRooms() {
        // open has no access field, club is members-only with m1 as a member, and shut is private
        // with a1 as admin.
        db.updateChildren(mapOf(
            "prayerRooms/open/name" to "Open",
            "prayerRooms/club/access" to RoomAccess.MEMBERS, "prayerRooms/club/members/m1" to true,
            "prayerRooms/shut/access" to RoomAccess.PRIVATE, "prayerRooms/shut/admin" to "a1"))
        val seen = mutableMapOf<String, Boolean>()
        // Each callback records its result under a room/uid key, so all five checks run before one
        // idle.
        for ((room, uid) in listOf("open" to "x", "club" to "m1", "club" to "x", "shut" to "a1", "shut" to "m1")) {
            RoomAccess.checkCanReceive(room, uid) { seen["$room/$uid"] = it }
        }
        idle()
        // Anyone can receive from open; only m1 from club; only the admin from shut, even though
        // m1 is a member of club.
        assertEquals(mapOf("open/x" to true, "club/m1" to true, "club/x" to false, "shut/a1" to true, "shut/m1" to false), seen)
    }
}
