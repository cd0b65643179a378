/*
 * Drives a cold start of LoginActivity through the anonymous sign-in and a skipped onboarding into
 * MainTabActivity, then checks that each bottom-navigation item shows its fragment in
 * fragment_container. Robolectric does not start the next activity by itself, so each step builds
 * the next activity from the intent the previous screen started.
 */
package com.example.toa

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Returns null when nothing was started. The non-null return type makes that null fail here,
     * at the call, rather than later.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    @Test fun launchGoesAsGuestThroughOnboardingToTheFiveTabs() {
        Robolectric.buildActivity(LoginActivity::class.java).setup(); idle()
        // No test code signs in. The stub auth starts each test signed out, so this user can only
        // come from LoginActivity's own guest sign-in.
        assertTrue(Firebase.auth.currentUser!!.isAnonymous)
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, next()).setup().get()
        onboarding.findViewById<View>(R.id.btnSkip).performClick(); idle()
        val mainIntent = next()
        assertEquals(MainTabActivity::class.java.name, mainIntent.component!!.className)

        val main = Robolectric.buildActivity(MainTabActivity::class.java, mainIntent).setup().get(); idle()
        // ShadowDialog keeps the latest dialog shown, so null means no dialog opened during
        // startup.
        assertNull("no startup error", ShadowDialog.getLatestDialog())
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val tabs = mapOf(R.id.nav_rooms to RoomsFragment::class.java, R.id.nav_map to GeofenceMapFragment::class.java,
            R.id.nav_broadcast to BroadcastFragment::class.java, R.id.nav_settings to SettingsFragment::class.java,
            R.id.nav_home to HomeFragment::class.java)
        for ((item, type) in tabs) {
            nav.selectedItemId = item; idle()
            val shown: Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
            // isInstance is false for null, so shown!! is reached only when a fragment is present.
            assertTrue("tab shows ${type.simpleName}", type.isInstance(shown) && shown!!.view != null)
        }
        // A second launch goes straight on: onboarding is shown once.
        Robolectric.buildActivity(LoginActivity::class.java).setup(); idle()
        assertEquals(MainTabActivity::class.java.name, next().component!!.className)
    }
}
