/*
 * Shows and edits the app's user settings and stores each choice in the private SharedPreferences
 * file PREF_FILE. Static readers let other code query the same keys without a fragment instance.
 * onViewCreated binds the views, loads the stored values, and only then attaches listeners. Each
 * listener writes its change back with apply(); sound, vibration, location and quiet-hours changes
 * also redraw the broadcast status card through updateBroadcastStatusCard. Account actions use
 * Firebase Auth and the Realtime Database: rename, guest upgrade, sign-out, an account QR dialog
 * and a room picker that reads the prayerRooms node. The ringtone picker round-trips through
 * startActivityForResult and onActivityResult, which saves the chosen URI and refreshes its label.
 */
package com.example.toa

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.location.Location
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A Fragment whose settings live in SharedPreferences rather than in fields, so recreating it
 * reloads every value from PREF_FILE; its fields hold only view references.
 */
class SettingsFragment : Fragment() {

    /**
     * Each reader here opens PREF_FILE in MODE_PRIVATE and reads synchronously. A call from
     * another component therefore sees whatever the fragment last wrote with apply(), because
     * apply() updates the in-memory copy at once.
     */
    companion object {
        private const val TAG = "SettingsFragment"

        /**
         * Request code passed to startActivityForResult for the ringtone picker; onActivityResult
         * acts only on results that carry this code.
         */
        const val REQUEST_CODE_RINGTONE_PICKER = 1001

        // SharedPreferences keys
        const val PREF_FILE              = "toa_settings"
        const val PREF_SOUND             = "pref_sound"               // bool default true
        const val PREF_VIBRATION         = "pref_vibration"           // bool default true
        /**
         * Absence of this key means the default sound; onActivityResult removes it when the picker
         * returns no URI, and the label then shows "Default Sound".
         */
        const val PREF_CUSTOM_SOUND_URI  = "pref_custom_sound_uri"   // String? default null
        const val PREF_AUTOPLAY          = "pref_autoplay"            // bool default true
        /** Seconds to wait before auto-playing (0 = play at once). */
        const val PREF_AUTOPLAY_DELAY_SEC = "pref_autoplay_delay_sec"
        /**
         * Read by isAutoplayDuringQuietHours, which defaults to false when the key is unset.
         */
        const val PREF_AUTOPLAY_QUIET = "pref_autoplay_quiet_hours"
        const val PREF_LOCATION          = "pref_location"            // bool default true
        const val PREF_QUIET_HOURS       = "pref_quiet_hours"         // bool default false
        /**
         * Start and end are whole hours from 0 to 23; the edit fields clamp typed values into that
         * range before saving.
         */
        const val PREF_QUIET_HOURS_START = "pref_quiet_hours_start"   // int default 22
        const val PREF_QUIET_HOURS_END   = "pref_quiet_hours_end"     // int default 7

        /**
         * Stored strings map to dark-mode spinner positions: "light" is 1, "dark" is 2, and "auto"
         * or any unknown string is 0.
         */
        const val PREF_DARK_MODE = "pref_dark_mode"                   // String: "auto", "light", "dark" default "auto"

        const val PREF_ANONYMOUS_BROADCAST = "pref_anonymous_broadcast"  // bool default false

        /** Read anonymous broadcast preference. */
        fun isAnonymousBroadcast(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getBoolean(PREF_ANONYMOUS_BROADCAST, false)

        const val PREF_FONT_SIZE = "pref_font_size"   // String default "normal"

        /**
         * Stored as one string such as "a, b"; getPrayerFilter splits it on commas and trims each
         * part.
         */
        const val PREF_PRAYER_FILTER = "pref_prayer_filter"  // comma-separated

        const val PREF_AUDIO_QUALITY = "pref_audio_quality"  // String default "medium"

        /** Read dark mode preference from SharedPreferences. */
        fun getDarkModePreference(ctx: Context): String =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getString(PREF_DARK_MODE, "auto") ?: "auto"

        /** Read font size preference from SharedPreferences. */
        fun getFontSize(ctx: Context): String =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getString(PREF_FONT_SIZE, "normal") ?: "normal"

        /** Get enabled prayer filter names from SharedPreferences. */
        fun getPrayerFilter(ctx: Context): Set<String> {
            val raw = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getString(PREF_PRAYER_FILTER, "") ?: ""
            // An unset or empty value returns an empty set here; split would otherwise produce a
            // set holding one empty string.
            if (raw.isEmpty()) return emptySet()
            // Example: "a, b,a" becomes {"a", "b"}, because trimming makes the two "a" entries
            // equal and the set keeps one of them.
            return raw.split(",").map { it.trim() }.toSet()
        }

        /** Get audio quality for playback. */
        fun getAudioQuality(ctx: Context): String =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getString(PREF_AUDIO_QUALITY, "medium") ?: "medium"

        /**
         * Returns true when the app is currently inside the user's quiet-hours window.
         * Reads SharedPreferences synchronously.
         */
        fun isQuietHoursActive(ctx: Context): Boolean {
            val p = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            // When quiet hours are switched off, this returns before the clock is read.
            if (!p.getBoolean(PREF_QUIET_HOURS, false)) return false
            // Only the hour of day counts, taken in the device's default time zone, so minutes
            // never shift the window.
            val now   = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
            val start = p.getInt(PREF_QUIET_HOURS_START, 22)
            val end   = p.getInt(PREF_QUIET_HOURS_END,   7)
            // A same-day window (start <= end) uses an inclusive range, so 9 to 17 is active from
            // 9:00 through 17:59. A window that crosses midnight includes the start hour and
            // excludes the end hour: with 22 and 7, hours 23 and 3 are active but hour 7 is not.
            // Equal start and end, such as 5 and 5, is active only during that one hour.
            return if (start <= end) now in start..end else now >= start || now < end
        }

        /**
         * The defaults in these readers match those used in onViewCreated and
         * updateBroadcastStatusCard. Changing one without the others would make an unset key look
         * one way in the UI and act another way elsewhere.
         */
        fun isSoundEnabled(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_SOUND, true)

        fun isAutoplayEnabled(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_AUTOPLAY, true)

        /**
         * Countdown before auto-play, in seconds.
         * 0 = start immediately.
         */
        fun getAutoplayDelaySeconds(ctx: Context): Int =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getInt(PREF_AUTOPLAY_DELAY_SEC, 0)

        /**
         * Defaults to false, so unless the key is set, this reader reports false during quiet
         * hours too.
         */
        fun isAutoplayDuringQuietHours(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getBoolean(PREF_AUTOPLAY_QUIET, false)

        fun isVibrationEnabled(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_VIBRATION, true)

        fun isLocationEnabled(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_LOCATION, true)

        // ── Notification-schedule prefs ──

        /** Notify when a prayer time arrives. */
        const val PREF_NOTIFY_AT_TIME    = "pref_notify_at_time"

        /** Notify `PREF_NOTIFY_BEFORE_MIN` minutes BEFORE a prayer. */
        const val PREF_NOTIFY_BEFORE     = "pref_notify_before"
        const val PREF_NOTIFY_BEFORE_MIN = "pref_notify_before_min"

        /** Notify `PREF_NOTIFY_WALKING_MIN` minutes before a prayer, for walking there. */
        const val PREF_NOTIFY_WALKING     = "pref_notify_walking"
        const val PREF_NOTIFY_WALKING_MIN = "pref_notify_walking_min"

        /** Notify for the iqomah. */
        const val PREF_NOTIFY_IQOMAH     = "pref_notify_iqomah"
    }

    /**
     * Bound in onViewCreated, as are the view fields below; touching any of them before that runs
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var switchSound: SwitchCompat
    private lateinit var switchVibration: SwitchCompat
    private lateinit var switchAutoplay: SwitchCompat
    private lateinit var switchLocation: SwitchCompat
    private lateinit var switchQuietHours: SwitchCompat
    /**
     * Holds the two hour fields; it is visible only while the quiet-hours switch is on.
     */
    private lateinit var rowQuietHoursTimes: LinearLayout
    private lateinit var etQuietHoursStart: EditText
    private lateinit var etQuietHoursEnd: EditText
    private lateinit var spinnerDarkMode: Spinner
    /**
     * Visible across the module; updateSoundPickerLabel writes it either directly or from a
     * coroutine switched back to the main dispatcher.
     */
    internal lateinit var tvSoundName: TextView
    private lateinit var rowSoundPicker: LinearLayout

    /**
     * Filled from the signed-in user's Firebase display name when the view is created.
     */
    private lateinit var etProfileName: EditText
    private lateinit var btnSaveName: Button
    private lateinit var rowProfileName: LinearLayout

    private lateinit var tvAccountEmail: TextView
    private lateinit var btnSignOut: Button
    private lateinit var btnViewAnalytics: Button
    private lateinit var btnViewLogs: Button

    private lateinit var rowAbout: LinearLayout
    private lateinit var rowClearCache: LinearLayout

    /**
     * Inflates without attaching to container, because the fragment manager adds the returned view
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be bound before any listener or helper below runs, since they all read and write
        // through this field.
        prefs = requireContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

        // Views used by the first value loads are bound here. Quiet-hours, dark-mode and profile
        // views are bound further down, just before their own sections.
        switchSound           = view.findViewById(R.id.switchSound)
        switchVibration       = view.findViewById(R.id.switchVibration)
        rowSoundPicker        = view.findViewById(R.id.rowSoundPicker)
        tvSoundName           = view.findViewById(R.id.tvSoundName)
        switchAutoplay        = view.findViewById(R.id.switchAutoplay)
        switchLocation        = view.findViewById(R.id.switchLocation)
        tvAccountEmail        = view.findViewById(R.id.tvAccountEmail)
        btnSignOut            = view.findViewById(R.id.btnSignOut)
        btnViewAnalytics      = view.findViewById(R.id.btnViewAnalytics)
        btnViewLogs           = view.findViewById(R.id.btnViewLogs)
        rowAbout              = view.findViewById(R.id.rowAbout)
        rowClearCache         = view.findViewById(R.id.rowClearCache)

        // Values are loaded before any listener is attached, so restoring them neither writes back
        // to prefs nor starts side effects such as checkAndConnectToBroadcasts.
        switchSound.isChecked     = prefs.getBoolean(PREF_SOUND,     true)
        switchVibration.isChecked = prefs.getBoolean(PREF_VIBRATION, true)
        switchAutoplay.isChecked  = prefs.getBoolean(PREF_AUTOPLAY,  true)
        switchLocation.isChecked  = prefs.getBoolean(PREF_LOCATION,  true)

        // Disables the delay spinner and dims its row to half opacity while auto-play is off; the
        // stored delay keeps its value.
        fun syncAutoplayDelayRow(spinnerAutoplayDelay: Spinner, rowAutoplayDelay: View, autoplayOn: Boolean) {
            spinnerAutoplayDelay.isEnabled = autoplayOn
            rowAutoplayDelay.alpha        = if (autoplayOn) 1f else 0.5f
        }

        // apply() updates the in-memory prefs at once and writes to disk in the background, so the
        // status card redrawn in the posted block already sees the new value.
        switchSound.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(PREF_SOUND, checked).apply()
            // Keep the broadcast status card in sync with every toggle change
            view.post {
                // Views are looked up again inside the posted block and null-checked, so a layout
                // without the status card simply skips the refresh.
                val tvBroadcastMode = view.findViewById<TextView>(R.id.tvBroadcastMode)
                val tvQuietHoursStatus = view.findViewById<TextView>(R.id.tvQuietHoursStatus)
                val tvLocationStatus = view.findViewById<TextView>(R.id.tvLocationStatus)
                if (tvBroadcastMode != null && tvQuietHoursStatus != null && tvLocationStatus != null) {
                    updateBroadcastStatusCard(tvBroadcastMode, tvQuietHoursStatus, tvLocationStatus)
                }
            }
        }
        // Same save-and-refresh pattern as the sound switch.
        switchVibration.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(PREF_VIBRATION, checked).apply()
            // Keep the broadcast status card in sync with every toggle change
            view.post {
                val tvBroadcastMode = view.findViewById<TextView>(R.id.tvBroadcastMode)
                val tvQuietHoursStatus = view.findViewById<TextView>(R.id.tvQuietHoursStatus)
                val tvLocationStatus = view.findViewById<TextView>(R.id.tvLocationStatus)
                if (tvBroadcastMode != null && tvQuietHoursStatus != null && tvLocationStatus != null) {
                    updateBroadcastStatusCard(tvBroadcastMode, tvQuietHoursStatus, tvLocationStatus)
                }
            }
        }

        // ── Notification sound picker ─────────────────────────────────────────
        updateSoundPickerLabel()
        // Opens the system ringtone picker limited to notification sounds; the chosen URI comes
        // back in onActivityResult under REQUEST_CODE_RINGTONE_PICKER.
        rowSoundPicker.setOnClickListener {
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Notification Sound")
                val currentUri = prefs.getString(PREF_CUSTOM_SOUND_URI, null)
                // Preselects the saved custom sound; with no saved URI, the picker opens with no
                // existing-URI extra.
                if (currentUri != null) putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri))
            }
            // The result is handled by the onActivityResult override below, so moving to the
            // Activity Result API means changing both places together.
            startActivityForResult(intent, REQUEST_CODE_RINGTONE_PICKER)
        }

        // ── Auto-play + optional delay before playing ───────────────────────────
        val rowAutoplayDelay = view.findViewById<View>(R.id.rowAutoplayDelay)
        val spinnerAutoplayDelay = view.findViewById<Spinner>(R.id.spinnerAutoplayDelay)
        // delaySeconds and delayLabels are parallel arrays: spinner position i stores
        // delaySeconds[i], so a new entry must go into both at the same index.
        val delaySeconds = intArrayOf(0, 15, 30, 60, 120)
        val delayLabels = arrayOf("Play at once", "After 15 s", "After 30 s", "After 1 min", "After 2 min")
        val delayAdapt = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, delayLabels)
        delayAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerAutoplayDelay.adapter = delayAdapt
        val saved = prefs.getInt(PREF_AUTOPLAY_DELAY_SEC, 0)
        // A saved value missing from the list, for example 45, gives indexOf -1, which is clamped
        // to 0 so the spinner shows the first entry.
        val idx = delaySeconds.indexOf(saved).coerceAtLeast(0)
        spinnerAutoplayDelay.setSelection(idx)
        spinnerAutoplayDelay.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
                // Stores the seconds for the chosen position, looked up in the parallel array.
                prefs.edit().putInt(PREF_AUTOPLAY_DELAY_SEC, delaySeconds[position]).apply()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        // The first sync uses the auto-play state loaded into the switch above.
        syncAutoplayDelayRow(spinnerAutoplayDelay, rowAutoplayDelay, switchAutoplay.isChecked)

        // Turning auto-play on also looks for live rooms at once through
        // checkAndConnectToBroadcasts; turning it off only saves and dims the delay row.
        switchAutoplay.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(PREF_AUTOPLAY, checked).apply()
            syncAutoplayDelayRow(spinnerAutoplayDelay, rowAutoplayDelay, checked)
            if (checked) {
                checkAndConnectToBroadcasts()
            }
        }
        switchLocation.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(PREF_LOCATION, checked).apply()
            // Keep the broadcast status card in sync with every toggle change
            view.post {
                val tvBroadcastMode = view.findViewById<TextView>(R.id.tvBroadcastMode)
                val tvQuietHoursStatus = view.findViewById<TextView>(R.id.tvQuietHoursStatus)
                val tvLocationStatus = view.findViewById<TextView>(R.id.tvLocationStatus)
                if (tvBroadcastMode != null && tvQuietHoursStatus != null && tvLocationStatus != null) {
                    updateBroadcastStatusCard(tvBroadcastMode, tvQuietHoursStatus, tvLocationStatus)
                }
            }
        }

        // ── Nearby-rooms distance picker ──
        val tvNearby = view.findViewById<TextView>(R.id.tvNearbyDistance)
        // Redraws the label at start and after each dialog choice; NearbySettings returns a Float,
        // shown truncated to whole metres.
        fun showNearby() {
            val ctx = requireContext()
            tvNearby.text = "${NearbySettings.get(ctx).toInt()} m"
        }
        showNearby()
        view.findViewById<View>(R.id.rowNearbyDistance).setOnClickListener {
            val ctx = requireContext()
            // Choices are in metres; labels show 1000 and above in whole km, so 2000 reads "2 km"
            // and 250 reads "250 m".
            val choices = intArrayOf(250, 500, 1000, 2000, 5000)
            // A stored distance not among the choices, such as 750, gives index -1, and the dialog
            // opens with nothing checked.
            val current = NearbySettings.get(ctx).toInt()
            AlertDialog.Builder(ctx)
                .setTitle("Nearby distance")
                .setSingleChoiceItems(
                    choices.map { if (it >= 1000) "${it / 1000} km" else "$it m" }.toTypedArray(),
                    choices.indexOf(current)
                ) { dialog, which ->
                    NearbySettings.set(ctx, choices[which].toFloat()); showNearby(); dialog.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // ── Quiet hours ───────────────────────────────────────────────────────────
        switchQuietHours    = view.findViewById(R.id.switchQuietHours)
        rowQuietHoursTimes  = view.findViewById(R.id.rowQuietHoursTimes)
        etQuietHoursStart = view.findViewById(R.id.etQuietHoursStart)
        etQuietHoursEnd   = view.findViewById(R.id.etQuietHoursEnd)

        switchQuietHours.isChecked      = prefs.getBoolean(PREF_QUIET_HOURS, false)
        // Row visibility follows the stored switch state, so the hour fields appear only when
        // quiet hours are on.
        rowQuietHoursTimes.visibility   = if (switchQuietHours.isChecked) View.VISIBLE else View.GONE
        // Fields show the stored hours, or the defaults 22 and 7, which match isQuietHoursActive.
        etQuietHoursStart.setText(prefs.getInt(PREF_QUIET_HOURS_START, 22).toString())
        etQuietHoursEnd.setText(prefs.getInt(PREF_QUIET_HOURS_END,     7).toString())

        // Besides saving, toggling shows or hides the hour fields.
        switchQuietHours.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(PREF_QUIET_HOURS, checked).apply()
            rowQuietHoursTimes.visibility = if (checked) View.VISIBLE else View.GONE
            // Keep the broadcast status card in sync with every toggle change
            view.post {
                val tvBroadcastMode = view.findViewById<TextView>(R.id.tvBroadcastMode)
                val tvQuietHoursStatus = view.findViewById<TextView>(R.id.tvQuietHoursStatus)
                val tvLocationStatus = view.findViewById<TextView>(R.id.tvLocationStatus)
                if (tvBroadcastMode != null && tvQuietHoursStatus != null && tvLocationStatus != null) {
                    updateBroadcastStatusCard(tvBroadcastMode, tvQuietHoursStatus, tvLocationStatus)
                }
            }
        }

        // Save the quiet hours start/end on focus loss — and refresh the status card when done
        etQuietHoursStart.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Saving happens only when the field loses focus. Empty or non-numeric input falls
                // back to 22, and numbers are clamped: "30" saves 23, "-4" saves 0, "abc" saves
                // 22.
                val h = etQuietHoursStart.text.toString().toIntOrNull()?.coerceIn(0, 23) ?: 22
                prefs.edit().putInt(PREF_QUIET_HOURS_START, h).apply()
                // Show the clamped value that was saved
                etQuietHoursStart.setText(h.toString())
                // Keep the broadcast status card in sync when quiet hours change
                view.post {
                    val tvBroadcastMode = view.findViewById<TextView>(R.id.tvBroadcastMode)
                    val tvQuietHoursStatus = view.findViewById<TextView>(R.id.tvQuietHoursStatus)
                    val tvLocationStatus = view.findViewById<TextView>(R.id.tvLocationStatus)
                    if (tvBroadcastMode != null && tvQuietHoursStatus != null && tvLocationStatus != null) {
                        updateBroadcastStatusCard(tvBroadcastMode, tvQuietHoursStatus, tvLocationStatus)
                    }
                }
            }
        }
        etQuietHoursEnd.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Same parsing as the start field, with 7 as the fallback: "" saves 7 and "99"
                // saves 23.
                val h = etQuietHoursEnd.text.toString().toIntOrNull()?.coerceIn(0, 23) ?: 7
                prefs.edit().putInt(PREF_QUIET_HOURS_END, h).apply()
                // Show the clamped value that was saved
                etQuietHoursEnd.setText(h.toString())
                // Keep the broadcast status card in sync when quiet hours change
                view.post {
                    val tvBroadcastMode = view.findViewById<TextView>(R.id.tvBroadcastMode)
                    val tvQuietHoursStatus = view.findViewById<TextView>(R.id.tvQuietHoursStatus)
                    val tvLocationStatus = view.findViewById<TextView>(R.id.tvLocationStatus)
                    if (tvBroadcastMode != null && tvQuietHoursStatus != null && tvLocationStatus != null) {
                        updateBroadcastStatusCard(tvBroadcastMode, tvQuietHoursStatus, tvLocationStatus)
                    }
                }
            }
        }

        // ── Dark mode preference ──────────────────────────────────────────────────
        spinnerDarkMode = view.findViewById(R.id.spinnerDarkMode)
        // Option order must match the index mapping just below and the mapping in onItemSelected.
        val darkModeOptions = arrayOf(
            "Auto (System Default)",
            "Light Mode",
            "Dark Mode"
        )
        val darkModeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, darkModeOptions)
        darkModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDarkMode.adapter = darkModeAdapter

        // Set current selection from saved preference
        val savedPref = prefs.getString(PREF_DARK_MODE, "auto") ?: "auto"
        // Unknown stored strings fall through to 0, which shows Auto.
        val currentIndex = when (savedPref) {
            "light" -> 1
            "dark" -> 2
            else -> 0
        }
        spinnerDarkMode.setSelection(currentIndex)

        spinnerDarkMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val pref = when (position) {
                    1 -> "light"
                    2 -> "dark"
                    else -> "auto"
                }
                // The spinner reports its first selection when laid out: only a change is saved.
                if (pref == getDarkModePreference(requireContext())) return
                // Saving before setDefaultNightMode matters. That call can recreate the activity,
                // and the new fragment's first selection then equals the stored value and returns
                // at the guard above.
                prefs.edit().putString(PREF_DARK_MODE, pref).apply()

                // Apply the change immediately
                when (pref) {
                    "light" -> androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                        androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
                    )
                    "dark" -> androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                        androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                    )
                    else -> androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                        androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    )
                }

                Toast.makeText(requireContext(), "Dark mode preference saved. Restart app for changes to take effect.", Toast.LENGTH_SHORT).show()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // ── Live Broadcasting Info Card ───────────────────────────────────────────
        setupBroadcastStatusCard(view)

        // ── Profile Name ──────────────────────────────────────────────────────────
        rowProfileName = view.findViewById(R.id.rowProfileName)
        etProfileName = view.findViewById(R.id.etProfileName)
        btnSaveName = view.findViewById(R.id.btnSaveName)

        // Initialize profile name display — default empty for Guest users
        val auth = com.google.firebase.ktx.Firebase.auth
        // currentUser is captured once here; the save button, the upgrade button and the account
        // label all use this snapshot, not the user at click time.
        val currentUser = auth.currentUser
        val displayName = currentUser?.displayName ?: ""
        // Empty when there is no user or the user has no display name.
        etProfileName.setText(displayName)

        // Profile name updater
        fun profileNameUpdated() {
            // A fragment that detached before the update completed shows no toast.
            val ctx = context ?: return
            Toast.makeText(ctx, "Name updated", Toast.LENGTH_SHORT).show()
            // Clearing focus ends editing of the name field after a successful save.
            etProfileName.clearFocus()
        }

        btnSaveName.setOnClickListener {
            val newName = etProfileName.text.toString().trim()
            // Blank names, and a missing user, are ignored without any feedback.
            if (newName.isNotEmpty() && currentUser != null) {
                // Guest users: update local "guest_nickname" in SharedPreferences
                if (currentUser.isAnonymous) {
                    // This local prefs shadows the field and opens the separate toa_prefs file,
                    // not PREF_FILE. The account label and showMyAccountQr read guest_nickname
                    // from that same file.
                    val prefs = requireContext().getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                    prefs.edit().putString("guest_nickname", newName).apply()
                }

                // Also update the Firebase displayName
                val profileUpdates = com.google.firebase.auth.UserProfileChangeRequest.Builder().setDisplayName(newName).build()
                // The display name is updated asynchronously. Success goes through
                // profileNameUpdated, which returns early when the fragment has no context.
                // Failure shows a toast only while the fragment is added.
                currentUser.updateProfile(profileUpdates)
                    .addOnSuccessListener { profileNameUpdated() }
                    .addOnFailureListener { e ->
                        if (isAdded) Toast.makeText(requireContext(), "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            }
        }

        // ── Upgrade Guest Account ─────────────────────────────────────────────────
        val btnUpgrade = view.findViewById<android.widget.Button>(R.id.btnUpgradeAccount)
        // Only anonymous users see the upgrade button; it opens LoginActivity with show_form set
        // to true.
        if (currentUser != null && currentUser.isAnonymous) {
            btnUpgrade.visibility = View.VISIBLE
            btnUpgrade.setOnClickListener {
                val intent = Intent(requireContext(), LoginActivity::class.java)
                intent.putExtra("show_form", true)
                startActivity(intent)
            }
        } else {
            btnUpgrade.visibility = View.GONE
        }

        // ── Room display ──────────────────────────────────────────────────────
        view.findViewById<android.widget.Button>(R.id.btnRoomDisplay).setOnClickListener {
            pickRoomForDisplay()
        }

        // ── My account QR ─────────────────────────────────────────────────────
        // A room owner scans this from their own device to add you under "Manage Admins".
        view.findViewById<android.widget.Button>(R.id.btnMyAccountQr).setOnClickListener {
            showMyAccountQr()
        }

        // ── Account display ───────────────────────────────────────────────────────
        val isAnonymous = currentUser?.isAnonymous == true
        // The label is chosen in order: the guest nickname or "Guest User" for anonymous users,
        // then the email, then "Not signed in". It is computed once, so a nickname saved later
        // shows only when the view is next created.
        tvAccountEmail.text = when {
            isAnonymous -> {
                // Guest users see their nickname, not "Guest User" (if set)
                val prefs = requireContext().getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                prefs.getString("guest_nickname", null)?.let { "Guest: $it" } ?: "Guest User"
            }
            currentUser?.email != null -> currentUser.email!!
            else -> "Not signed in"
        }

        // ── Analytics & Logs ───────────────────────────────────────────────────────
        btnViewAnalytics.setOnClickListener {
            // Replaces the content of fragment_container and adds the change to the back stack, so
            // Back returns to this settings screen.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, AnalyticsFragment())
                .addToBackStack(null)
                .commit()
        }

        btnViewLogs.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, LogsFragment())
                .addToBackStack(null)
                .commit()
        }

        // ── Sign out ──────────────────────────────────────────────────────────────
        btnSignOut.setOnClickListener {
            // Nothing happens until the user confirms in the dialog.
            AlertDialog.Builder(requireContext())
                .setTitle("Sign Out")
                .setMessage("Are you sure you want to sign out?")
                .setPositiveButton("Sign Out") { _, _ ->
                    // Remove FCM token before signing out
                    val uid = com.google.firebase.ktx.Firebase.auth.currentUser?.uid
                    // uid is read before signOut because currentUser is null afterwards, and the
                    // token path fcmTokens/<uid> needs it. removeValue is not awaited, so sign-out
                    // continues whatever its outcome.
                    if (uid != null) {
                        com.google.firebase.ktx.Firebase.database.reference
                            .child("fcmTokens/$uid").removeValue()
                    }
                    // Unsubscribe from all FCM topics so the device stops receiving
                    // notifications meant for the signed-out account.
                    TopicSubscriptionManager.unsubscribeAll(requireContext())
                    // auth is the instance captured in onViewCreated.
                    auth.signOut()
                    // Navigate back to login
                    val intent = Intent(requireContext(), LoginActivity::class.java)
                    // CLEAR_TASK combined with NEW_TASK empties the task, so Back cannot return to
                    // screens that belonged to the signed-in session.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // ── About ─────────────────────────────────────────────────────────────────
        rowAbout.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("About Toa")
                .setMessage(
                    "Toa Prayer Room Broadcaster\n\n" +
                    "Version 1.0.0\n\n" +
                    "Automatic adzan detection and real-time WebRTC audio streaming for nearby users.\n\n" +
                    "Platform: Native Android"
                )
                .setPositiveButton("OK", null)
                .show()
        }

        // ── Battery optimization (whitelist for foreground service) ──
        val rowBatteryOptimization = view.findViewById<LinearLayout?>(R.id.rowBatteryOptimization)
        // The row is optional: findViewById returns null for a layout without it, and then no
        // listener is set.
        rowBatteryOptimization?.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("⚡ Battery Optimization Required")
                .setMessage(
                    "For Toa to reliably receive broadcasts in the background, please whitelist this app in your device's battery settings.\n\n" +
                    "This ensures:\n" +
                    "• Foreground service runs without interruption\n" +
                    "• Device reboot recovery works\n" +
                    "• FCM push messages arrive\n\n" +
                    "Steps:\n" +
                    "1. Go to Settings > Battery\n" +
                    "2. Find 'Battery Optimization'\n" +
                    "3. Select 'All apps' and uncheck Toa"
                )
                .setPositiveButton("Open Battery Settings") { _, _ ->
                    openBatterySettings()
                }
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Dismiss", null)
                .show()
        }

        // ── Clear cache ───────────────────────────────────────────────────────────
        rowClearCache.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("Clear Cache")
                .setMessage("Clear all cached audio files?")
                .setPositiveButton("Clear") { _, _ ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Deletes every file and folder directly under cacheDir, recursively, on
                        // the IO dispatcher; if the fragment has no context by then, nothing is
                        // deleted.
                        context?.cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /** Attempt to open the device's battery optimization settings */
    private fun openBatterySettings() {
        // Try vendor-specific battery settings first, then the generic one
        val intents = listOf(
            // Samsung-specific
            Intent().apply {
                // Each explicit component targets a settings screen that exists only on some
                // devices; starting one that is not installed throws, which the loop below
                // catches.
                component = android.content.ComponentName(
                    "com.samsung.android.lool",
                    "com.samsung.android.lool.LoolMainActivity"
                )
            },
            // Huawei-specific
            Intent().apply {
                component = android.content.ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            },
            // Xiaomi-specific
            Intent().apply {
                component = android.content.ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                )
            },
            // Oppo-specific
            Intent().apply {
                component = android.content.ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"
                )
            },
            // Vivo-specific
            Intent().apply {
                component = android.content.ComponentName(
                    "com.vivo.safecenter",
                    "com.vivo.safecenter.batterymanager.BatteryManagerActivity"
                )
            },
            // Generic fallback
            Intent().apply {
                // Generic power-usage screen, tried last because the intents are tried in list
                // order.
                action = Intent.ACTION_POWER_USAGE_SUMMARY
            }
        )

        // Try each intent; return if one succeeds
        for (intent in intents) {
            // The first intent that starts without throwing wins. If every one throws, the method
            // returns without any message to the user.
            try {
                startActivity(intent)
                return
            } catch (e: Exception) {
                // Try next one
            }
        }
    }

    /**
     * With no custom URI, "Default Sound" is shown at once. Otherwise the title is looked up on
     * the IO dispatcher, because a content query can block.
     */
    private fun updateSoundPickerLabel() {
        val uriStr = prefs.getString(PREF_CUSTOM_SOUND_URI, null)
        if (uriStr != null) {
            lifecycleScope.launch(Dispatchers.IO) {
                // requireContext sits inside the try, so a detached fragment is caught too; any
                // thrown exception counts as a null cursor and ends as "Custom Sound".
                val cursor = try {
                    requireContext().contentResolver.query(
                        Uri.parse(uriStr), null, null, null, null
                    )
                } catch (_: Exception) {
                    null
                }
                // use closes the cursor. An empty cursor or a missing title column gives "Custom
                // Sound", and a null title falls through to the same fallback below.
                val name: String? = cursor?.use {
                    if (it.moveToFirst()) {
                        val idx = it.getColumnIndex("title")
                        if (idx >= 0) it.getString(idx) else "Custom Sound"
                    } else {
                        "Custom Sound"
                    }
                }

                // Fall back when no title could be read
                val soundName = name ?: "Custom Sound"
                // The label is set back on the main thread; lifecycleScope cancels this work if
                // the fragment is destroyed first.
                withContext(Dispatchers.Main) { tvSoundName.text = soundName }
            }
        } else {
            tvSoundName.text = "Default Sound"
        }
    }


    /**
     * Connects to the first live room this user may receive.
     * Only called when auto-play is enabled in settings.
     */
    private fun checkAndConnectToBroadcasts() {
        val database = com.google.firebase.ktx.Firebase.database.reference
        val auth     = com.google.firebase.ktx.Firebase.auth
        // A user who is not signed in passes an empty uid.
        val myUid    = auth.currentUser?.uid ?: ""

        // Reads the whole prayerRooms node once and passes the snapshot to
        // BroadcastSnapshotHandler along with the uid and this fragment. No failure listener is
        // attached, so a failed read does nothing here.
        database.child("prayerRooms").get().addOnSuccessListener(BroadcastSnapshotHandler(myUid, this))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns something other than RESULT_OK and leaves the stored sound
        // unchanged.
        if (requestCode == REQUEST_CODE_RINGTONE_PICKER && resultCode == android.app.Activity.RESULT_OK) {
            val uri: Uri? = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {
                // Persist read permission so playback works after the picker activity closes
                try {
                    // Persisting fails for URIs that offer no persistable grant; the error is
                    // logged and the URI is still saved.
                    requireActivity().contentResolver.takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "takePersistableUriPermission: ${e.message}")
                }
                prefs.edit().putString(PREF_CUSTOM_SOUND_URI, uri.toString()).apply()
            } else {
                // No sound picked — drop the custom URI
                prefs.edit().remove(PREF_CUSTOM_SOUND_URI).apply()
            }
            // The label refresh reads the value just written with apply(), which is already
            // visible in memory.
            updateSoundPickerLabel()
            // Apply the new sound to the notification channels
            NotificationHelper.updateChannelSounds(requireContext())
        }
    }

    /**
     * Sets up the status card once. If any of the four views is missing, it logs an error and
     * returns before drawing the card or wiring the tutorial button.
     */
    private fun setupBroadcastStatusCard(view: View) {
        val tvBroadcastMode = view.findViewById<TextView>(R.id.tvBroadcastMode)
        val tvQuietHoursStatus = view.findViewById<TextView>(R.id.tvQuietHoursStatus)
        val tvLocationStatus = view.findViewById<TextView>(R.id.tvLocationStatus)
        val btnQuickTutorial = view.findViewById<Button>(R.id.btnQuickTutorial)

        // Ensure all required views exist before proceeding
        if (tvBroadcastMode == null || tvQuietHoursStatus == null || tvLocationStatus == null || btnQuickTutorial == null) {
            android.util.Log.e("SettingsFragment", "Missing required views in setupBroadcastStatusCard")
            return
        }

        updateBroadcastStatusCard(tvBroadcastMode, tvQuietHoursStatus, tvLocationStatus)

        // Tutorial button
        btnQuickTutorial.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("🔊 Broadcast Audio Guide")
                .setMessage(
                    "When a prayer room nearby broadcasts live adzan:\n\n" +
                    "✅ WHAT HAPPENS:\n" +
                    "• You'll automatically receive an alert\n" +
                    "• Audio plays on your device\n" +
                    "• First broadcast shows a confirmation dialog\n\n" +
                    "⏰ HOW TO CONTROL IT:\n" +
                    "• Enable 'Quiet Hours' to silence during work/meetings\n" +
                    "• Device's 'Do Not Disturb' mode is also respected\n" +
                    "• Disable Sound/Vibration switches for no alerts\n" +
                    "• Disable Location to stop detecting nearby rooms\n\n" +
                    "❓ WHY WE ASK FIRST:\n" +
                    "This ensures you're never caught off-guard by a broadcast in sensitive situations."
                )
                .setPositiveButton("Got it", null)
                .show()
        }
    }

    /**
     * Reads all three states from prefs at call time, not from the switches, so any caller that
     * runs after a listener's apply() shows current values.
     */
    private fun updateBroadcastStatusCard(
        tvBroadcastMode: TextView,
        tvQuietHoursStatus: TextView,
        tvLocationStatus: TextView
    ) {
        // Broadcast Mode
        val soundEnabled = prefs.getBoolean(PREF_SOUND, true)
        val vibrationEnabled = prefs.getBoolean(PREF_VIBRATION, true)
        val broadcastMode = when {
            soundEnabled && vibrationEnabled -> "SOUND + VIBRATION"
            soundEnabled -> "SOUND ONLY"
            vibrationEnabled -> "VIBRATION ONLY"
            else -> "SILENT"
        }
        tvBroadcastMode.text = broadcastMode
        // Only the silent case gets the warning color; all three audible modes share the other
        // color.
        tvBroadcastMode.setTextColor(
            if (!soundEnabled && !vibrationEnabled) Color.parseColor("#F44336") else Color.parseColor("#1f7f4d")
        )

        // Quiet Hours Status
        if (prefs.getBoolean(PREF_QUIET_HOURS, false)) {
            val startHour = prefs.getInt(PREF_QUIET_HOURS_START, 22)
            val endHour = prefs.getInt(PREF_QUIET_HOURS_END, 7)
            // Hours are not zero-padded, so the defaults render as "ENABLED (22:00 — 7:00)".
            tvQuietHoursStatus.text = "ENABLED (${startHour}:00 — ${endHour}:00)"
            tvQuietHoursStatus.setTextColor(Color.parseColor("#4CAF50"))
        } else {
            tvQuietHoursStatus.text = "NOT ENABLED"
            tvQuietHoursStatus.setTextColor(Color.parseColor("#FF9800"))
        }

        // Location Status
        val locationEnabled = prefs.getBoolean(PREF_LOCATION, true)
        tvLocationStatus.text = if (locationEnabled) "ENABLED" else "DISABLED"
        tvLocationStatus.setTextColor(if (locationEnabled) Color.parseColor("#4CAF50") else Color.parseColor("#F44336"))
    }

    /**
     * Show this account's QR code so an owner on another device can add it as an
     * admin via "Manage Admins → Scan QR".
     */
    private fun showMyAccountQr() {
        // Returns silently when detached; a user who is not signed in gets a toast instead of the
        // dialog.
        val ctx = context ?: return
        val user = Firebase.auth.currentUser ?: run {
            Toast.makeText(ctx, "Not signed in yet", Toast.LENGTH_SHORT).show(); return
        }
        // The name put in the QR is the guest nickname, or "Guest", for anonymous users; otherwise
        // the email, then the display name, then an empty string.
        val displayName = if (user.isAnonymous) {
            ctx.getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                .getString("guest_nickname", null) ?: "Guest"
        } else {
            user.email ?: user.displayName ?: ""
        }

        val dp = resources.displayMetrics.density
        // Sizes are in dp converted to pixels: at a density of 2.0, 280 dp is 560 px and 12 dp of
        // padding is 24 px. The QR bitmap is requested at 512 px and scaled to fit the view.
        val imgSize = (280 * dp).toInt()
        val qr = android.widget.ImageView(ctx).apply {
            // The payload carries the uid and the display name chosen above.
            setImageBitmap(QrCodes.bitmap(QrCodes.accountPayload(user.uid, displayName), 512))
            setBackgroundColor(Color.WHITE)            // crisp for any theme
            setPadding((12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt())
            layoutParams = LinearLayout.LayoutParams(imgSize, imgSize).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        // Name plus a shortened uid under the code.
        val caption = TextView(ctx).apply {
            // The uid is shortened to its first 6 and last 4 characters, so "abcdefghijklmnop"
            // shows as "abcdef…mnop".
            text = "$displayName\n${user.uid.take(6)}…${user.uid.takeLast(4)}"
            gravity = Gravity.CENTER
            textSize = 15f
            setPadding(0, (12 * dp).toInt(), 0, 0)
        }
        // Explain the flow — the owner scans you from THEIR phone.
        val hint = TextView(ctx).apply {
            // The guest warning is added only for anonymous users; the if expression is the last
            // operand of the concatenation, so its else branch adds nothing.
            text = "On the room owner's phone: Rooms → the room → ⚙️ Manage → " +
                "👥 Manage Admins → 📷 Scan QR to add admin." +
                if (user.isAnonymous)
                    "\n\n⚠️ You're a guest. If this app's data is ever cleared, " +
                    "this identity and any admin role go with it. Signing in first keeps them."
                else ""
            textSize = 13f
            setPadding(0, (12 * dp).toInt(), 0, 0)
        }
        // Views are stacked vertically in the order QR code, caption, hint.
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (8 * dp).toInt(), (24 * dp).toInt(), 0)
            addView(qr); addView(caption); addView(hint)
        }
        AlertDialog.Builder(ctx)
            .setTitle("🪪 My account QR")
            .setView(content)
            .setPositiveButton("Done", null)
            .show()
    }

    /**
     * Pick which of the user's allowed rooms this device should act as a display
     * for. Sorted by distance when we have a location, so the room you're
     * physically in is on top.
     */
    private fun pickRoomForDisplay() {
        // Returns early without a context; a user who is not signed in filters rooms with an empty
        // uid.
        val ctx = context ?: return
        val uid = Firebase.auth.currentUser?.uid.orEmpty()
        Firebase.database.reference.child("prayerRooms").get()
            .addOnSuccessListener { snap ->
                if (!isAdded) return@addOnSuccessListener
                // Stops if the fragment detached while loading. Without a last known location from
                // RoomsFragment, every distance below is null.
                val here = RoomsFragment.lastKnownLocation
                // Each child becomes a PrayerRoom, and rooms not visible to uid are dropped. Each
                // remaining room is paired with its straight-line distance in metres from
                // distanceBetween.
                val rooms = snap.children
                    .map { PrayerRoom.fromSnapshot(it) }
                    .filter { it.isVisibleTo(uid) }
                    .map { r ->
                        val d = here?.let { loc ->
                            FloatArray(1).also {
                                Location.distanceBetween(loc.latitude, loc.longitude, r.latitude, r.longitude, it)
                            }[0]
                        }
                        r to d
                    }
                    .sortedWith(compareBy<Pair<PrayerRoom, Float?>> { it.second }.thenBy { it.first.name })
                if (rooms.isEmpty()) {
                    Toast.makeText(ctx, "No rooms to show", Toast.LENGTH_SHORT).show(); return@addOnSuccessListener
                }
                // Under 1000 m the label shows whole metres, so 850.7 becomes "850 m". Otherwise
                // it shows km with one decimal, so 2345 becomes "2.3 km", formatted in the default
                // locale. Blank names show as "Unnamed room".
                val labels = rooms.map { (r, d) ->
                    val name = r.name.ifBlank { "Unnamed room" }
                    if (d == null) name
                    else if (d < 1000) "$name  ·  ${d.toInt()} m"
                    else "$name  ·  ${"%.1f".format(d / 1000f)} km"
                }
                // labels and rooms share indices, so choice which opens RoomDisplayActivity with
                // rooms[which]'s id.
                AlertDialog.Builder(ctx)
                    .setTitle("🖥️ Which room is this device for?")
                    .setItems(labels.toTypedArray()) { _, which ->
                        RoomDisplayActivity.start(ctx, rooms[which].first.id)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            .addOnFailureListener { e ->
                if (isAdded) Toast.makeText(ctx, "Couldn't load rooms: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }
}
