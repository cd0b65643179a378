/*
 * Decides where each launch of the app goes, and lets people sign in, sign up or continue as a
 * guest through Firebase Auth. A user who is already signed in goes straight on. Anyone else is
 * signed in anonymously in the background unless the caller sets EXTRA_SHOW_FORM, which shows the
 * three-tab form instead. All actions share one error label and one progress bar, and every
 * success ends in goToMain, which picks onboarding or the main tabs and closes this screen. Guest
 * nicknames are stored in the "toa_prefs" preferences under "guest_nickname".
 */
package com.example.toa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.util.UUID

class LoginActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth

    // Tab buttons
    private lateinit var tabSignIn: TextView
    private lateinit var tabSignUp: TextView
    private lateinit var tabGuest: TextView

    // Panels
    private lateinit var panelSignIn: View
    private lateinit var panelSignUp: View
    private lateinit var panelGuest: View

    // Sign In fields
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSignIn: Button

    // Sign Up fields
    private lateinit var etName: EditText
    private lateinit var etEmailSignUp: EditText
    private lateinit var etPasswordSignUp: EditText
    private lateinit var btnSignUp: Button

    // Guest fields
    private lateinit var etNickname: EditText
    private lateinit var btnGuest: Button
    private lateinit var btnAnonymous: Button

    private lateinit var tvLoginError: TextView
    private lateinit var loginProgress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = Firebase.auth

        // Apply the dark-mode preference before inflating the layout.
        val darkPref = SettingsFragment.getDarkModePreference(this)
        // The night mode is set for the whole app before setContentView, so the layout inflates in
        // the chosen theme. Any preference other than "light" or "dark" follows the system
        // setting.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
            when (darkPref) {
                "light" -> androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
                "dark"  -> androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                else    -> androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )

        // EXTRA_SHOW_FORM keeps a signed-in guest here, so the form can upgrade it.
        if (auth.currentUser != null && !intent.getBooleanExtra(EXTRA_SHOW_FORM, false)) {
            // Already signed in — skip the login screen
            goToMain()
            // Returning here skips inflating and binding, so every lateinit view stays unset on
            // this path and nothing after it may touch them.
            return
        }

        setContentView(R.layout.activity_login)

        // The order matters: setupTabs, setupListeners and the automatic guest path all read the
        // lateinit views that bindViews assigns.
        bindViews()
        setupTabs()
        setupListeners()

        // Unless the form was explicitly requested via EXTRA_SHOW_FORM,
        // skip the login form and drop into the app as a guest.
        if (!intent.getBooleanExtra(EXTRA_SHOW_FORM, false)) {
            // With no EXTRA_SHOW_FORM, the user never interacts with the form unless the anonymous
            // sign-in fails and leaves it showing with an error.
            continueAsGuestAutomatically()
        }
    }

    /**
     * Disables the buttons and shows progress while the anonymous sign-in runs. On success it
     * stores a random nickname and leaves. On failure it re-enables the form so the user can retry
     * from the Guest tab.
     */
    private fun continueAsGuestAutomatically() {
        setLoading(true)
        tvLoginError.text = "Setting up your guest account…"
        auth.signInAnonymously()
            .addOnSuccessListener {
                // The canonical UUID string starts with a hex group of eight characters, so
                // take(6) always gives six hex characters, for example "3f2a9c1e-…" becomes
                // "Guest-3f2a9c".
                val guestName = "Guest-" + UUID.randomUUID().toString().take(6)
                getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                    .edit().putString("guest_nickname", guestName).apply()
                goToMain()
            }
            .addOnFailureListener { e ->
                setLoading(false)
                // When the exception carries no message, the text falls back to "no connection".
                showError("Couldn't start a guest session: ${e.message ?: "no connection"}")
            }
    }

    /**
     * Each ID must exist in activity_login. The view type is inferred from the field it is
     * assigned to.
     */
    private fun bindViews() {
        tabSignIn     = findViewById(R.id.tabSignIn)
        tabSignUp     = findViewById(R.id.tabSignUp)
        tabGuest      = findViewById(R.id.tabGuest)
        panelSignIn   = findViewById(R.id.panelSignIn)
        panelSignUp   = findViewById(R.id.panelSignUp)
        panelGuest    = findViewById(R.id.panelGuest)
        etEmail       = findViewById(R.id.etEmail)
        etPassword    = findViewById(R.id.etPassword)
        btnSignIn     = findViewById(R.id.btnSignIn)
        etName        = findViewById(R.id.etName)
        etEmailSignUp = findViewById(R.id.etEmailSignUp)
        etPasswordSignUp = findViewById(R.id.etPasswordSignUp)
        btnSignUp     = findViewById(R.id.btnSignUp)
        etNickname    = findViewById(R.id.etNickname)
        btnGuest      = findViewById(R.id.btnGuest)
        btnAnonymous  = findViewById(R.id.btnAnonymous)
        tvLoginError  = findViewById(R.id.tvLoginError)
        loginProgress = findViewById(R.id.loginProgress)
    }

    private fun setupTabs() {
        selectTab(0)
    }

    /**
     * Index 0 is Sign In, 1 is Sign Up and 2 is Guest. Any other index leaves every tab inactive
     * and every panel hidden. The active tab gets fixed colors, while inactive tabs take their
     * colors from resources.
     */
    private fun selectTab(index: Int) {
        val tabs = listOf(tabSignIn, tabSignUp, tabGuest)
        val panels = listOf(panelSignIn, panelSignUp, panelGuest)
        val inactiveBg = ContextCompat.getColor(this, R.color.hint_background)
        val inactiveText = ContextCompat.getColor(this, R.color.tab_inactive_text)
        tabs.forEachIndexed { i, tab ->
            if (i == index) {
                tab.setBackgroundColor(0xFF1F7F4D.toInt())
                tab.setTextColor(0xFFFFFFFF.toInt())
            } else {
                tab.setBackgroundColor(inactiveBg)
                tab.setTextColor(inactiveText)
            }
        }
        panels.forEachIndexed { i, panel ->
            panel.visibility = if (i == index) View.VISIBLE else View.GONE
        }
        // Switching tabs also wipes whatever the shared label shows, including the guest-setup
        // status text.
        clearError()
    }

    private fun setupListeners() {
        tabSignIn.setOnClickListener  { selectTab(0) }
        tabSignUp.setOnClickListener  { selectTab(1) }
        tabGuest.setOnClickListener   { selectTab(2) }

        btnSignIn.setOnClickListener {
            val email = etEmail.text.toString().trim()
            val pass  = etPassword.text.toString()
            // The email is trimmed but the password is not, so spaces count as password
            // characters.
            if (email.isEmpty() || pass.isEmpty()) {
                showError("Please enter email and password"); return@setOnClickListener
            }

            // Signing in while currently a guest leaves the guest account's
            // data behind, so ask first.
            val existingGuest = auth.currentUser?.takeIf { it.isAnonymous }
            // Loading has not started yet, so cancelling the dialog leaves the form fully enabled.
            // doSignIn runs only from the positive button.
            if (existingGuest != null) {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Sign in to another account?")
                    .setMessage(
                        "Anything you did as a guest — rooms you registered, rooms " +
                        "you joined, prayers you signed up for — stays with the guest " +
                        "account and won't move across.\n\n" +
                        "To keep it, use Sign Up to turn this guest into a full " +
                        "account instead."
                    )
                    .setPositiveButton("Sign in anyway") { _, _ -> doSignIn(email, pass) }
                    .setNegativeButton("Cancel", null)
                    .show()
            } else {
                doSignIn(email, pass)
            }
        }

        btnSignUp.setOnClickListener {
            val email = etEmailSignUp.text.toString().trim()
            val pass  = etPasswordSignUp.text.toString()
            if (email.isEmpty() || pass.isEmpty()) {
                showError("Please fill in all fields"); return@setOnClickListener
            }
            // The six-character minimum is checked locally, before any request is made.
            if (pass.length < 6) {
                showError("Password must be at least 6 characters"); return@setOnClickListener
            }
            // Loading starts before the branch so both paths disable the buttons, and each failure
            // handler re-enables them.
            setLoading(true)

            val guest = auth.currentUser?.takeIf { it.isAnonymous }
            if (guest != null) {
                // Upgrade the current guest session in place so its data
                // stays under the same UID.
                val credential = EmailAuthProvider.getCredential(email, pass)
                // Linking keeps the same UID. A collision exception means the email already
                // belongs to another account, so the user is pointed to Sign In.
                guest.linkWithCredential(credential)
                    .addOnSuccessListener { goToMain() }
                    .addOnFailureListener { e ->
                        setLoading(false)
                        val msg = if (e is FirebaseAuthUserCollisionException)
                            "That email already has an account — use Sign In"
                        else e.message ?: "Sign up failed"
                        showError(msg)
                    }
            } else {
                // This path is reached with no user, or with a full account still signed in when
                // EXTRA_SHOW_FORM was set. Creating the account also signs it in.
                auth.createUserWithEmailAndPassword(email, pass)
                    .addOnSuccessListener { goToMain() }
                    .addOnFailureListener { e ->
                        setLoading(false)
                        showError(e.message ?: "Sign up failed")
                    }
            }
        }

        btnGuest.setOnClickListener {
            // A blank or whitespace-only nickname becomes "Guest".
            val nick = etNickname.text.toString().trim().ifEmpty { "Guest" }

            // Reuse an existing anonymous session instead of signing in
            // anonymously again.
            val existing = auth.currentUser?.takeIf { it.isAnonymous }
            // An existing anonymous session only gets its nickname overwritten. No network call is
            // made and no loading is shown.
            if (existing != null) {
                getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                    .edit().putString("guest_nickname", nick).apply()
                goToMain()
                return@setOnClickListener
            }

            setLoading(true)
            auth.signInAnonymously()
                .addOnSuccessListener {
                    getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                        .edit().putString("guest_nickname", nick).apply()
                    goToMain()
                }
                .addOnFailureListener { e ->
                    setLoading(false)
                    showError(e.message ?: "Guest sign in failed")
                }
        }

        // Unlike btnGuest, this button never writes guest_nickname, so any nickname stored earlier
        // stays in place.
        btnAnonymous.setOnClickListener {
            // Same check as btnGuest: reuse a guest session already in progress.
            val existing = auth.currentUser
            // A signed-in full account is not reused here and falls through to a new anonymous
            // sign-in.
            if (existing != null && existing.isAnonymous) { goToMain(); return@setOnClickListener }

            setLoading(true)
            auth.signInAnonymously()
                .addOnSuccessListener { goToMain() }
                .addOnFailureListener { e ->
                    setLoading(false)
                    showError(e.message ?: "Sign in failed")
                }
        }
    }

    /**
     * Shared by the direct Sign In click and the confirm button of the guest warning dialog.
     */
    private fun doSignIn(email: String, pass: String) {
        setLoading(true)
        auth.signInWithEmailAndPassword(email, pass)
            .addOnSuccessListener { goToMain() }
            .addOnFailureListener { e ->
                setLoading(false)
                showError(e.message ?: "Sign in failed")
            }
    }

    /**
     * Only the four action buttons are disabled. The tabs stay clickable while a request runs.
     */
    private fun setLoading(loading: Boolean) {
        loginProgress.visibility = if (loading) View.VISIBLE else View.GONE
        btnSignIn.isEnabled     = !loading
        btnSignUp.isEnabled     = !loading
        btnGuest.isEnabled      = !loading
        btnAnonymous.isEnabled  = !loading
    }

    /**
     * All flows share this one label, so each new message replaces the last one.
     */
    private fun showError(msg: String) {
        tvLoginError.text = msg
    }

    private fun clearError() {
        tvLoginError.text = ""
    }

    /**
     * Onboarding is shown whenever OnboardingActivity reports it has not been shown yet; otherwise
     * the main tabs open.
     */
    internal fun goToMain() {
        if (!OnboardingActivity.hasShownOnboarding(this)) {
            // First-time user — show onboarding
            startActivity(Intent(this, OnboardingActivity::class.java))
        } else {
            startActivity(Intent(this, MainTabActivity::class.java))
        }
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return to the login form.
        finish()
    }

    /**
     * Both checks in onCreate read this extra with a default of false, so an intent without it
     * gets the automatic flow.
     */
    companion object {
        // When true, suppresses the automatic guest session and shows the
        // email/password form instead.
        const val EXTRA_SHOW_FORM = "show_form"
    }
}
