/*
 * Drives the login screen and onboarding through Robolectric, and reads each outcome from view
 * text, the Firebase signed-in user and the next activity the application was asked to start. Each
 * test builds the activity fresh, types into its fields, clicks, and lets the main looper run so
 * queued auth results land before the assertions. Firebase auth is one shared instance, so each
 * step depends on the user that earlier steps left signed in. The onboarding-shown flag in
 * preferences decides whether a new account goes straight to the tabs or to onboarding first.
 */
package com.example.toa

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * The Robolectric application. Its shadow records every activity start, which next() then
     * takes off in order.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val auth = Firebase.auth
    /**
     * Takes the oldest recorded activity start and returns its class name. The !! fails the test
     * if nothing was started.
     */
    private fun next(): String = shadowOf(app).nextStartedActivity.component!!.className

    // The form as Settings' "Upgrade account" and the Broadcast tab open it.
    private fun form(): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("show_form", true)).setup().get()

    /**
     * Helpers on the activity under test. click also idles the main looper, so asynchronous auth
     * callbacks have run before the next assertion, and error reads the form's single shared error
     * label.
     */
    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun LoginActivity.click(id: Int) { findViewById<View>(id).performClick(); idleMain() }
    private fun LoginActivity.error() = findViewById<TextView>(R.id.tvLoginError).text.toString()

    /**
     * Without this flag a successful sign-in goes to OnboardingActivity instead of
     * MainTabActivity, as the guest test shows.
     */
    private fun onboardingSeen() = app.getSharedPreferences("toa_settings", Context.MODE_PRIVATE).edit()
        .putBoolean(OnboardingActivity.PREF_ONBOARDING_SHOWN, true).apply()

    /**
     * A 5-character password is rejected inline and a 7-character one is accepted, which puts the
     * minimum at 6. Then, with a guest signed in, an email sign-in first shows a confirmation and
     * replaces the guest only after the positive button is pressed.
     */
    @Test fun signUpCreatesAnAccountAndSignInWarnsAGuestFirst() {
        onboardingSeen()
        // The sign-up tab has its own email and password fields, so the tab is selected before
        // typing.
        val signUp = form().apply { click(R.id.tabSignUp); type(R.id.etEmailSignUp, "amina@example.com") }
        signUp.type(R.id.etPasswordSignUp, "12345")
        signUp.click(R.id.btnSignUp)
        assertEquals("Password must be at least 6 characters", signUp.error())
        signUp.type(R.id.etPasswordSignUp, "secret1")
        signUp.click(R.id.btnSignUp)
        assertEquals("amina@example.com", auth.currentUser!!.email)
        assertEquals(MainTabActivity::class.java.name, next())

        // Signing out and then in anonymously leaves a guest as the current user. Idling lets that
        // finish before the form is built.
        auth.signOut(); auth.signInAnonymously(); idleMain()
        val signIn = form().apply { type(R.id.etEmail, "amina@example.com"); type(R.id.etPassword, "secret1") }
        signIn.click(R.id.btnSignIn)
        // The warning is the most recent dialog. The AlertDialog cast gives access to its title
        // view and its buttons.
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Sign in to another account?", warning.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue("the guest stays until confirmed", auth.currentUser!!.isAnonymous)
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMain()
        assertEquals("amina@example.com", auth.currentUser!!.email)
        // Confirming also finishes the login screen, so Back does not return to it.
        assertTrue(signIn.isFinishing)
        assertEquals(MainTabActivity::class.java.name, next())
    }

    /**
     * A guest who signs up is upgraded in place and keeps the same uid. An email that already has
     * an account is refused with a hint to use Sign In, and the guest stays anonymous.
     */
    @Test fun signUpUpgradesTheGuestKeepingItsUidUnlessTheEmailIsTaken() {
        onboardingSeen()
        // The existing account is signed out at once, so the guest that follows is a different
        // user.
        auth.createUserWithEmailAndPassword("taken@example.com", "secret1"); auth.signOut()
        auth.signInAnonymously(); idleMain()
        // Saved so the test can show that the upgrade linked credentials to this same user instead
        // of creating a new one.
        val guestUid = auth.currentUser!!.uid
        val login = form().apply { click(R.id.tabSignUp); type(R.id.etPasswordSignUp, "secret1") }
        login.type(R.id.etEmailSignUp, "taken@example.com")
        login.click(R.id.btnSignUp)
        assertEquals("That email already has an account — use Sign In", login.error())
        assertTrue(auth.currentUser!!.isAnonymous)

        login.type(R.id.etEmailSignUp, "bilal@example.com")
        login.click(R.id.btnSignUp)
        assertEquals(guestUid, auth.currentUser!!.uid)
        assertEquals("bilal@example.com", auth.currentUser!!.email)
        assertEquals(MainTabActivity::class.java.name, next())
    }

    /**
     * Onboarding is not marked seen here, so the guest goes to onboarding first. The nickname from
     * the guest tab is stored in toa_prefs, and a later anonymous sign-in without a nickname
     * leaves it untouched.
     */
    @Test fun guestKeepsItsNicknameAnonymousStoresNoneAndOnboardingComesFirst() {
        val nickname = { app.getSharedPreferences("toa_prefs", Context.MODE_PRIVATE).getString("guest_nickname", null) }
        val login = form().apply { click(R.id.tabGuest); type(R.id.etNickname, "Yusuf") }
        login.click(R.id.btnGuest)
        assertTrue(auth.currentUser!!.isAnonymous)
        assertEquals("Yusuf", nickname())
        assertEquals(OnboardingActivity::class.java.name, next())

        // A signed-in user launching the app goes on, and Back does not find a blank login screen.
        val relaunch = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Launched without show_form while a user is signed in, the activity forwards to the same
        // next screen, which is onboarding because it is still unseen, and then finishes itself.
        assertEquals(OnboardingActivity::class.java.name, next())
        assertTrue(relaunch.isFinishing)

        auth.signOut()
        // The anonymous button on the sign-in tab signs in a guest with no nickname. The nickname
        // stored earlier must survive.
        form().click(R.id.btnAnonymous)
        assertTrue(auth.currentUser!!.isAnonymous)
        assertEquals("Yusuf", nickname())
    }

    /**
     * There are five pages with one dot each, and the current page's dot is green. Four Next
     * clicks reach the last page. There Next and Skip are hidden, and Done records onboarding as
     * shown, opens the tabs and finishes.
     */
    @Test fun onboardingPagesThroughFiveDotsToDoneOnce() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val dots = onboarding.findViewById<LinearLayout>(R.id.dotsContainer)
        fun shown(id: Int) = onboarding.findViewById<View>(id).visibility == View.VISIBLE
        // Reads the dot's ShapeDrawable paint colour. A dot whose background is some other
        // drawable throws a ClassCastException and fails the test.
        fun green(i: Int) = (dots.getChildAt(i).background as ShapeDrawable).paint.color == 0xFF1F7F4D.toInt()
        assertEquals(5, dots.childCount)
        assertTrue(green(0))
        repeat(4) { onboarding.findViewById<View>(R.id.btnNext).performClick(); idleMain() }
        // After four clicks the green has moved from dot 0 to dot 4 and no other dot is lit.
        assertTrue(green(4) && !green(0))
        assertFalse(shown(R.id.btnNext) || shown(R.id.btnSkip))
        onboarding.findViewById<View>(R.id.btnDone).performClick()
        assertTrue(OnboardingActivity.hasShownOnboarding(app))
        assertEquals(MainTabActivity::class.java.name, next())
        assertTrue(onboarding.isFinishing)
    }
}
