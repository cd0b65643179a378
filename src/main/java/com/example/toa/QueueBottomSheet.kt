/*
 * Shows one prayer room's queue in a bottom sheet. It reads the room's settings from the fragment
 * arguments, listens live on the room's prayerQueue node in Firebase Realtime Database, and lists
 * the sorted entries through QueueAdapter. The add/edit dialog is built in code. Its pickers and
 * its Add/Save handler share the chosen times through Ref holders, and the companion functions get
 * every view and the sheet itself as parameters. The adapter's row callbacks (edit, delete, call
 * iqomah, join, leave, view attendees) each write under
 * prayerRooms/<roomId>/prayerQueue/<entryId>. Prayer times computed from the room's saved
 * coordinates prefill a new prayer entry's time, and the queue listener lives from onViewCreated
 * until onDestroyView.
 */
package com.example.toa

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Build instances with newInstance or forRoom, because onCreate takes every room setting from the
 * arguments bundle. A sheet built with the bare constructor keeps the defaults below, including an
 * empty roomId, and then listenForQueue attaches nothing.
 */
class QueueBottomSheet : BottomSheetDialogFragment() {

    /**
     * These views are bound by findViewById in onViewCreated. Touching them earlier throws,
     * because they are lateinit.
     */
    private lateinit var tvTitle: TextView
    private lateinit var tvPolicy: TextView
    private lateinit var btnAdd: Button
    private lateinit var recyclerQueue: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * Created in onViewCreated before listenForQueue runs. The queue listener calls
     * notifyDataSetChanged on it, so it must exist before the first snapshot arrives.
     */
    internal lateinit var queueAdapter: QueueAdapter

    /**
     * Root reference of the database. Every path this sheet reads or writes starts with
     * prayerRooms/$roomId below it.
     */
    private val database = Firebase.database.reference
    /**
     * Stays empty when no argument is given. listenForQueue checks for the empty value and then
     * attaches no listener.
     */
    private var roomId: String = ""
    internal var roomName: String = ""
    /**
     * Enables adding, shows the iqomah-delay field and picks the admin policy text. It is also
     * passed to QueueAdapter.
     */
    private var isAdmin: Boolean = false
    /**
     * Only "proximity" and "public" count as open policies in onViewCreated. Any other value, this
     * default included, lets only an admin add.
     */
    private var queuePolicy: String = "admin_only"
    /**
     * Radius in meters, compared against distanceMeters with <=. With the default of 0, only a
     * distance of 0 or less counts as nearby.
     */
    private var queueRadius: Int = 0
    /**
     * Float.MAX_VALUE means the distance is unknown. It is larger than any Int radius, so an
     * unknown distance never passes a nearby check. The policy text and the join toast show
     * "unknown" for it instead of a number.
     */
    private var distanceMeters: Float = Float.MAX_VALUE
    /**
     * When true, canAdd is false even for an admin, the suspension banner shows, and the policy
     * text says the queue is read-only.
     */
    private var isRoomDisabled: Boolean = false
    /**
     * Appended after "Room suspended" in the banner, only when it is not blank.
     */
    private var disabledReason: String = ""
    /**
     * Shown in the announcement banner only when it is not blank.
     */
    private var roomAnnouncement: String = ""

    // Real-time queue listener, removed again in onDestroyView.
    private var dbListener: ValueEventListener? = null

    // Pre-computed prayer times for this room (from its saved coordinates +
    // this device's date/timezone). Used to auto-fill the scheduled time.
    private val calculatedPrayerTimes = mutableMapOf<String, Long>()
    /**
     * Reads the room node once and fills calculatedPrayerTimes when the read succeeds. The read is
     * asynchronous and has no failure handler. Until it returns, or when it fails, the map stays
     * empty, so calculatedTimeFor gives null and the entry dialog shows no calculated hint or
     * auto-filled time.
     */
    private fun loadCalculatedPrayerTimes() {
        database.child("prayerRooms/$roomId")
            .get()
            .addOnSuccessListener { snap ->
                val lat = snap.child("latitude").getValue(Double::class.java) ?: return@addOnSuccessListener
                // A missing latitude or longitude leaves the map untouched.
                val lng = snap.child("longitude").getValue(Double::class.java) ?: return@addOnSuccessListener
                // Coordinates of exactly 0.0/0.0 are treated as "no saved location", so no times
                // are computed for them.
                if (lat == 0.0 && lng == 0.0) return@addOnSuccessListener
                // An absent method name falls back to "MWL". The asr factor falls back to 1.0 and
                // the elevation to 0.0, and both are applied to whichever params are chosen below.
                val methodName = snap.child("prayerCalcMethod").getValue(String::class.java) ?: "MWL"
                val asrFactor = snap.child("asrShadowFactor").getValue(Double::class.java) ?: 1.0
                val elevationMeters = snap.child("elevationMeters").getValue(Double::class.java) ?: 0.0
                val method = com.example.toa.PrayerTimeCalculator.Method.fromNameOrNull(methodName)
                // A null from fromNameOrNull (a name it does not know) or the name "CUSTOM" builds
                // Params from the room's own fields. Their fallbacks are 18.0, 17.0 and 0.833. An
                // ishaMinutesAfterMaghrib of 0 or less becomes null through takeIf.
                val params = if (method == null || methodName == "CUSTOM") {
                    com.example.toa.PrayerTimeCalculator.Params(
                        fajrAngle = snap.child("fajrAngle").getValue(Double::class.java) ?: 18.0,
                        ishaAngle = snap.child("ishaAngle").getValue(Double::class.java) ?: 17.0,
                        ishaMinutesAfterMaghrib = (snap.child("ishaMinutesAfterMaghrib").getValue(Int::class.java) ?: 0).takeIf { it > 0 },
                        maghribAngle = snap.child("maghribAngle").getValue(Double::class.java) ?: 0.833,
                        asrShadowFactor = asrFactor,
                        elevationMeters = elevationMeters
                    )
                } else {
                    // For a known method, copy keeps its preset values and overrides only the asr
                    // factor and elevation with the room's values.
                    method.params.copy(asrShadowFactor = asrFactor, elevationMeters = elevationMeters)
                }
                val now = java.util.Calendar.getInstance()
                val timezone = java.util.TimeZone.getDefault()
                val times = com.example.toa.PrayerTimeCalculator.compute(lat, lng, now, timezone, params)
                // Cleared before refilling so a repeated load does not keep names from an earlier
                // run. Only positive millis are kept, so a prayer that computes to 0 or less gets
                // no hint at all.
                calculatedPrayerTimes.clear()
                times.asPrayerList().forEach { (name, millis) ->
                    if (millis > 0) calculatedPrayerTimes[name] = millis
                }
            }
    }

    /**
     * Resolves a prayer name to its next upcoming calculated time:
     *  - Fajr/Dhuhr/Asr/Maghrib/Isha roll to tomorrow if today's has passed
     *  - Tarawih uses Isha, rolled the same way
     *  - Jumuah uses Dhuhr's time on the next Friday
     *  Returns null when no time is known (Other, or a room with no saved
     *  coordinates).
     */
    private fun calculatedTimeFor(prayerName: String): Long? = when (prayerName) {
        "Tarawih" -> calculatedPrayerTimes["Isha"]?.let { rollToFuture(it) }
        "Jumuah" -> calculatedPrayerTimes["Dhuhr"]?.let { nextFridayAt(it) }
        else -> calculatedPrayerTimes[prayerName]?.let { rollToFuture(it) }
    }

    /**
     * Adds exactly 24 hours when today's time is not after now. For example, a Fajr of 04:30 seen
     * at 09:00 returns 04:30 the next day. Because the shift is a fixed 86,400,000 ms, the clock
     * time moves by the DST offset on a day when the offset changes.
     */
    private fun rollToFuture(todayMs: Long): Long =
        if (todayMs > System.currentTimeMillis()) todayMs else todayMs + 86_400_000L

    /**
     * Starts at today's Dhuhr and adds one calendar day at a time until the day is a Friday and
     * the time is still ahead. For example, Dhuhr 12:05 on a Wednesday gives Friday 12:05. On a
     * Friday after 12:05 it steps seven days to the next Friday, so the loop runs at most seven
     * times.
     */
    private fun nextFridayAt(todayMs: Long): Long {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = todayMs }
        while (cal.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.FRIDAY ||
            cal.timeInMillis <= System.currentTimeMillis()) {
            // Adding DAY_OF_MONTH keeps the local clock time across month ends and DST changes.
            cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
        }
        return cal.timeInMillis
    }

    /**
     * Handed to QueueAdapter in onViewCreated. It is a val, so the listener only clears and
     * refills this same list before notifying the adapter.
     */
    private val queueEntries = mutableListOf<PrayerQueue>()
    /**
     * Ids of the entries whose attendees node holds the current uid. It is rebuilt from every
     * snapshot, checked by showJoinDialog, and also given to QueueAdapter.
     */
    internal val joinedEntryIds = mutableSetOf<String>()


    /**
     * The functions here take the sheet as a parameter. Being inside the companion, they can reach
     * its private members such as database, roomId and isAdmin.
     */
    companion object {
        // Argument keys. newInstance writes them and onCreate reads them back, so both sides must
        // use these same constants.
        private const val ARG_ROOM_ID = "roomId"
        private const val ARG_ROOM_NAME = "roomName"
        private const val ARG_IS_ADMIN = "isAdmin"
        private const val ARG_QUEUE_POLICY = "queuePolicy"
        private const val ARG_QUEUE_RADIUS = "queueRadius"
        private const val ARG_DISTANCE = "distanceMeters"
        private const val ARG_IS_DISABLED = "isRoomDisabled"
        private const val ARG_DISABLED_REASON = "disabledReason"
        private const val ARG_ANNOUNCEMENT = "roomAnnouncement"

        // Stores the settings in the fragment's arguments rather than in fields. The framework
        // keeps arguments when it recreates the fragment, and onCreate reads them from there. The
        // last three parameters default to a room that is not suspended and has no reason or
        // announcement.
        fun newInstance(
            roomId: String,
            roomName: String,
            isAdmin: Boolean,
            queuePolicy: String,
            queueRadius: Int,
            distanceMeters: Float,
            isRoomDisabled: Boolean = false,
            disabledReason: String = "",
            roomAnnouncement: String = ""
        ): QueueBottomSheet = QueueBottomSheet().apply {
            arguments = Bundle().apply {
                putString(ARG_ROOM_ID, roomId)
                putString(ARG_ROOM_NAME, roomName)
                putBoolean(ARG_IS_ADMIN, isAdmin)
                putString(ARG_QUEUE_POLICY, queuePolicy)
                putInt(ARG_QUEUE_RADIUS, queueRadius)
                putFloat(ARG_DISTANCE, distanceMeters)
                putBoolean(ARG_IS_DISABLED, isRoomDisabled)
                putString(ARG_DISABLED_REASON, disabledReason)
                putString(ARG_ANNOUNCEMENT, roomAnnouncement)
            }
        }

        /** Builds the sheet for a room. Uses room.isAdminUid(uid) so a
         *  co-admin is also treated as admin within the queue sheet. */
        fun forRoom(room: PrayerRoom, uid: String): QueueBottomSheet = newInstance(
            roomId = room.id,
            roomName = room.name,
            isAdmin = room.isAdminUid(uid),
            queuePolicy = room.queuePolicy,
            queueRadius = room.effectiveQueueRadius(),
            distanceMeters = room.distanceMeters,
            isRoomDisabled = room.isCurrentlyDisabled,
            disabledReason = room.disabledReason,
            roomAnnouncement = room.activeAnnouncement() ?: ""
        )

        /**
         * The end-time picker of the entry dialog. selectedEndTime holds the end time; the end rolls to
         * the next day when it is not after the start in selectedCalendar.
         */
        fun onEndTimePickClick(
            context: Context, selectedEndTime: Ref.LongRef, selectedCalendar: Ref.ObjectRef<Calendar>,
            button: Button, format: SimpleDateFormat, view: View
        ) {
            // The picker opens at the end time already chosen. If none is chosen yet, it opens at
            // the current start time.
            val cal = java.util.Calendar.getInstance().apply {
                timeInMillis = if (selectedEndTime.element > 0L) selectedEndTime.element else selectedCalendar.element.timeInMillis
            }
            // The last argument, true, asks for a 24-hour clock.
            android.app.TimePickerDialog(
                context,
                { _, h, min ->
                    // End time defaults to the same date as the start time. Roll
                    // to the next day only if the chosen time is before/equal to
                    // the start (e.g. a start of 23:00 with an end of 00:30).
                    val end = java.util.Calendar.getInstance().apply {
                        // The end is rebuilt from the start held at pick time and then stored as
                        // an absolute time. For example, with a start of 19:00 on the 5th,
                        // choosing 21:00 gives 21:00 on the 5th, while choosing 19:00 gives 19:00
                        // on the 6th. Moving the start afterwards does not move a stored end.
                        timeInMillis = selectedCalendar.element.timeInMillis
                        set(java.util.Calendar.HOUR_OF_DAY, h)
                        set(java.util.Calendar.MINUTE, min)
                        set(java.util.Calendar.SECOND, 0)
                        set(java.util.Calendar.MILLISECOND, 0)
                    }
                    if (end.timeInMillis <= selectedCalendar.element.timeInMillis) {
                        end.add(java.util.Calendar.DAY_OF_MONTH, 1)
                    }
                    // Written into the shared holder, which onEntryDialogConfirm reads as endTime
                    // for activity types.
                    selectedEndTime.element = end.timeInMillis
                    button.text = "🕓 Ends ${format.format(Date(selectedEndTime.element))}"
                },
                cal.get(java.util.Calendar.HOUR_OF_DAY),
                cal.get(java.util.Calendar.MINUTE),
                true
            ).show()
        }

        /**
         * The khutbah-start picker of the entry dialog. selectedKhutbahTime holds the khutbah time, and
         * khutbahLeadMinutes is the lead before the start that an unset khutbah time opens at.
         */
        fun onKhutbahTimePickClick(
            context: Context, selectedKhutbahTime: Ref.LongRef, selectedCalendar: Ref.ObjectRef<Calendar>,
            khutbahLeadMinutes: Int, button: Button, format: SimpleDateFormat, view: View
        ) {
            // An unset khutbah time opens the picker at the start minus the lead. For example, a
            // start of 12:15 with a lead of 15 opens the picker at 12:00.
            val cal = java.util.Calendar.getInstance().apply {
                timeInMillis = if (selectedKhutbahTime.element > 0L) selectedKhutbahTime.element
                    else selectedCalendar.element.timeInMillis - khutbahLeadMinutes * 60_000L
            }
            android.app.TimePickerDialog(
                context,
                { _, h, min ->
                    val khutbahStart = java.util.Calendar.getInstance().apply {
                        // Unlike the end picker, this does not roll over to another day. The
                        // khutbah always takes the start's calendar date with the picked hour and
                        // minute.
                        timeInMillis = selectedCalendar.element.timeInMillis
                        set(java.util.Calendar.HOUR_OF_DAY, h)
                        set(java.util.Calendar.MINUTE, min)
                        set(java.util.Calendar.SECOND, 0)
                        set(java.util.Calendar.MILLISECOND, 0)
                    }
                    // Once this is positive, onEntryDialogConfirm stores it as is instead of
                    // deriving start minus lead.
                    selectedKhutbahTime.element = khutbahStart.timeInMillis
                    button.text = "🎙 Khutbah ${format.format(Date(selectedKhutbahTime.element))}"
                },
                cal.get(java.util.Calendar.HOUR_OF_DAY),
                cal.get(java.util.Calendar.MINUTE),
                true
            ).show()
        }

        // Shows the pre-computed time for the currently-selected prayer (or
        // clears the hint for "Other", which isn't in the calculator
        // at all). Only overwrites the picked date + time when [autoSetTime] --
        // whenever this is false the user's manual pick isn't touched.
        fun applyCalculatedTime(
            sheet: QueueBottomSheet, tvCalcHint: TextView, selectedCalendar: Ref.ObjectRef<Calendar>,
            btnPickTime: Button, sdf: SimpleDateFormat, prayer: String, autoSetTime: Boolean
        ) {
            // Null comes back for "Other", for any name missing from the map, and whenever the
            // room times have not loaded.
            val calcMs = sheet.calculatedTimeFor(prayer)
            if (calcMs == null) {
                // Clears any hint left from a previously selected prayer.
                tvCalcHint.text = ""
                return
            }
            // Shows only hour and minute. A time rolled to tomorrow, or moved to next Friday for
            // Jumuah, looks the same as one for today.
            val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(calcMs))
            tvCalcHint.text = "Calculated $prayer for this room: $timeStr — tap the date to change"
            if (autoSetTime) {
                // Assigns a new Calendar to the shared holder. The date and time pickers
                // read the holder itself, so they pick up this instance.
                selectedCalendar.element = Calendar.getInstance().apply { timeInMillis = calcMs }
                // Refreshes the button so its label matches the calendar that Add/Save will read.
                btnPickTime.text = "📅 ${sdf.format(selectedCalendar.element.time)}"
            }
        }

        // Shows the entry dialog's fields for the type at selectedPosition (and the chosen prayer).
        fun applyTypeVisibility(
            entryTypeKeys: Array<String>, prayers: Array<String>, spinnerPrayer: Spinner,
            labelKhatib: TextView, etKhatib: EditText, labelKhutbahTopic: TextView, etKhutbahTopic: EditText,
            labelKhutbahTime: TextView, btnPickKhutbah: Button, labelCustom: TextView, etCustomLabel: EditText,
            labelEndTime: TextView, btnPickEnd: Button, labelPrayerName: TextView, labelImam: TextView,
            etImam: EditText, labelIqomah: TextView, sheet: QueueBottomSheet, etIqomahDelay: EditText,
            labelSpeaker: TextView, etSpeaker: EditText, labelTopic: TextView, etTopic: EditText,
            labelDuration: TextView, etDuration: EditText, selectedPosition: Int
        ) {
            // selectedPosition must be a valid index into entryTypeKeys, which lists the same
            // types in the same order as the type spinner's labels.
            val type = entryTypeKeys[selectedPosition]
            val isPrayer = type == "prayer"
            val isCustom = type == "custom"
            // "custom" is both isCustom and isActivity, so it shows the activity-name field and
            // the end time together.
            val isActivity = type == "majelis" || type == "tpa" || type == "tahsin" || type == "custom"

            // getOrNull covers a spinner that reports no selection (position -1), which then
            // counts as no special prayer.
            val selectedPrayer = if (isPrayer) prayers.getOrNull(spinnerPrayer.selectedItemPosition) else null
            // Jumuah and Tarawih show the khatib field, but only Jumuah shows the khutbah topic
            // and start time.
            val prayerHasKhatib = isPrayer && (selectedPrayer == "Jumuah" || selectedPrayer == "Tarawih")
            val prayerHasKhutbah = isPrayer && (selectedPrayer == "Jumuah")

            labelKhatib.visibility = if (prayerHasKhatib) View.VISIBLE else View.GONE
            etKhatib.visibility = if (prayerHasKhatib) View.VISIBLE else View.GONE
            labelKhutbahTopic.visibility = if (prayerHasKhutbah) View.VISIBLE else View.GONE
            etKhutbahTopic.visibility = if (prayerHasKhutbah) View.VISIBLE else View.GONE
            labelKhutbahTime.visibility = if (prayerHasKhutbah) View.VISIBLE else View.GONE
            btnPickKhutbah.visibility = if (prayerHasKhutbah) View.VISIBLE else View.GONE
            labelCustom.visibility = if (isCustom) View.VISIBLE else View.GONE
            etCustomLabel.visibility = if (isCustom) View.VISIBLE else View.GONE
            labelEndTime.visibility = if (isActivity) View.VISIBLE else View.GONE
            btnPickEnd.visibility = if (isActivity) View.VISIBLE else View.GONE
            // Resulting layout per type: prayer shows the prayer, imam and khatib/khutbah fields
            // as they apply; khutbah and speech show speaker, topic and duration; majelis, tpa and
            // tahsin show speaker, topic and end time; custom adds the activity name to those.
            labelPrayerName.visibility = if (isPrayer) View.VISIBLE else View.GONE
            spinnerPrayer.visibility = if (isPrayer) View.VISIBLE else View.GONE
            labelImam.visibility = if (isPrayer) View.VISIBLE else View.GONE
            etImam.visibility = if (isPrayer) View.VISIBLE else View.GONE
            // The iqomah-delay field also needs isAdmin. showEntryDialog only adds these two views
            // to the layout for an admin, so both checks agree.
            labelIqomah.visibility = if (isPrayer && sheet.isAdmin) View.VISIBLE else View.GONE
            etIqomahDelay.visibility = if (isPrayer && sheet.isAdmin) View.VISIBLE else View.GONE
            // Every non-prayer type, activities included, shows speaker and topic.
            labelSpeaker.visibility = if (!isPrayer) View.VISIBLE else View.GONE
            etSpeaker.visibility = if (!isPrayer) View.VISIBLE else View.GONE
            labelTopic.visibility = if (!isPrayer) View.VISIBLE else View.GONE
            etTopic.visibility = if (!isPrayer) View.VISIBLE else View.GONE
            // Duration is only used for khutbah and speech; activities use
            // the end time instead.
            val showDuration = !isPrayer && !isActivity
            // True only for "khutbah" and "speech", the two types that are neither prayer nor
            // activity.
            labelDuration.visibility = if (showDuration) View.VISIBLE else View.GONE
            etDuration.visibility = if (showDuration) View.VISIBLE else View.GONE
        }

        /**
         * The entry dialog's Add/Save.
         */
        fun onEntryDialogConfirm(
            spinnerType: Spinner, prayers: Array<String>, entryTypeKeys: Array<String>, spinnerPrayer: Spinner,
            etKhatib: EditText, etKhutbahTopic: EditText, etCustomLabel: EditText, etCustomInterval: EditText,
            selectedKhutbahTime: Ref.LongRef, selectedCalendar: Ref.ObjectRef<Calendar>, khutbahLeadMinutes: Int,
            selectedEndDate: Ref.LongRef, etImam: EditText, etSpeaker: EditText, etDuration: EditText,
            recurrenceKeys: Array<String>, spinnerRecurrence: Spinner, context: Context, etIqomahDelay: EditText,
            sheet: QueueBottomSheet, etTopic: EditText, existing: PrayerQueue?, etNotes: EditText,
            isEdit: Boolean, selectedEndTime: Ref.LongRef, dialog: DialogInterface, which: Int
        ) {
            val ctx = context

            // The type comes from the spinner position. Fields of the types not chosen are saved
            // as "" or 0 and not read, so an edit that changes the type blanks the old type's
            // stored fields.
            val typeIdx = spinnerType.selectedItemPosition
            val entryType = entryTypeKeys[typeIdx]
            val isPrayer = entryType == "prayer"
            
            // Prayer-specific fields
            val prayerName = if (isPrayer) prayers[spinnerPrayer.selectedItemPosition] else ""
            val imamName = if (isPrayer) etImam.text.toString().trim() else ""
            // The khatib name is kept only for Jumuah and Tarawih. For any other prayer, text left
            // in the hidden field is dropped.
            val khatibName = if (isPrayer && (prayerName == "Jumuah" || prayerName == "Tarawih")) etKhatib.text.toString().trim() else ""
            // Custom label
            val customLabel = if (entryType == "custom") etCustomLabel.text.toString().trim() else ""
            // Khutbah-specific (Jumuah only)
            val isJumuah = isPrayer && prayerName == "Jumuah"
            val khutbahTopic = if (isJumuah) etKhutbahTopic.text.toString().trim() else ""
            // If no khutbah time was picked, Jumuah stores the start minus the lead. For example,
            // a start of 12:30 with a lead of 15 stores 12:15.
            val khutbahTime = if (isJumuah) {
                if (selectedKhutbahTime.element > 0L) selectedKhutbahTime.element
                else (selectedCalendar.element.timeInMillis - khutbahLeadMinutes * 60_000L)
            } else 0L
            // Only majelis, tpa, tahsin and custom keep the end time. Every other type stores 0,
            // and an unpicked end is also 0.
            val endTime = if (entryType == "majelis" || entryType == "tpa" || entryType == "tahsin" || entryType == "custom") selectedEndTime.element else 0L
            // Speech/non-prayer fields
            val speakerName = if (!isPrayer) etSpeaker.text.toString().trim() else ""
            val topic = if (!isPrayer) etTopic.text.toString().trim() else ""
            // An empty or non-numeric duration is stored as 0.
            val duration = if (!isPrayer) etDuration.text.toString().toIntOrNull() ?: 0 else 0
            // Read through the holder at confirm time, so it reflects the date/time pickers and
            // any calendar set by applyCalculatedTime.
            val scheduledTime = selectedCalendar.element.timeInMillis

            // Only non-recurring entries are validated against "right now" --
            // a recurring entry's timestamp is just an anchor (day+time) for
            // computing future occurrences.
            val isRecurring = recurrenceKeys[spinnerRecurrence.selectedItemPosition] != "once"
            // Returning here saves nothing. The AlertDialog button dismisses the dialog after this
            // handler, so the values typed in are gone.
            if (!isRecurring && scheduledTime <= System.currentTimeMillis()) {
                Toast.makeText(
                    ctx,
                    "⏰ Pick a time in the future — that time has already passed",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            val recurIdx = spinnerRecurrence.selectedItemPosition
            val recurrence = recurrenceKeys[recurIdx]
            // Index 5 is "custom" in recurrenceKeys, and only then is the interval read. An empty
            // or non-numeric interval is saved as 0. Reordering recurrenceKeys breaks this index
            // check.
            val interval = if (recurIdx == 5) etCustomInterval.text.toString().toIntOrNull() ?: 0 else 0
            
            // Iqomah delay (prayer only, admin only)
            val iqomahDelayMinutes = if (isPrayer && sheet.isAdmin) {
                etIqomahDelay.text.toString().toIntOrNull() ?: 15
            } else {
                existing?.iqomahDelayMinutes ?: 15
            }
            
            val notes = etNotes.text.toString().trim()
            val currentUser = Firebase.auth.currentUser
            // A signed-out user gives an empty uid, which a new entry then stores as addedBy.
            val uid = currentUser?.uid ?: ""

            // For example, a majelis with speaker X becomes "Majelis with X", and a custom entry
            // with a blank label becomes "Activity". Only the add branch passes this name on.
            val displayName = when (entryType) {
                "speech" -> "Speech" + if (speakerName.isNotBlank()) " by $speakerName" else ""
                "khutbah" -> "Khutbah" + if (speakerName.isNotBlank()) " by $speakerName" else ""
                "majelis" -> "Majelis" + if (speakerName.isNotBlank()) " with $speakerName" else ""
                "tpa" -> "TPA" + if (speakerName.isNotBlank()) " with $speakerName" else ""
                "tahsin" -> "Tahsin" + if (speakerName.isNotBlank()) " with $speakerName" else ""
                "custom" -> customLabel.ifBlank { "Activity" }
                else -> prayerName
            }

            if (isEdit) {
                // isEdit is true only when showEntryDialog got an existing entry, so the !! does
                // not throw here.
                val entryId = existing!!.id
                // updateChildren writes just these keys. id, addedBy, addedAt, status, the iqomah
                // state, attendeeCount and the attendees node keep their stored values across an
                // edit.
                val updates = mapOf(
                    "entryType" to entryType,
                    "prayerName" to prayerName,
                    "imamName" to imamName,
                    "khatibName" to khatibName,
                    "khutbahTopic" to khutbahTopic,
                    "khutbahTime" to khutbahTime,
                    "customLabel" to customLabel,
                    "endTime" to endTime,
                    "speakerName" to speakerName,
                    "topic" to topic,
                    "durationMinutes" to duration,
                    "scheduledTime" to scheduledTime,
                    "recurrence" to recurrence,
                    "recurrenceIntervalDays" to interval,
                    "recurrenceEndDate" to selectedEndDate.element,
                    "iqomahDelayMinutes" to iqomahDelayMinutes,
                    "notes" to notes
                )
                // The follow-up action runs only after the write succeeds. A failure shows the
                // error message in a toast, and the local list then waits for the listener.
                sheet.database.child("prayerRooms/${sheet.roomId}/prayerQueue/$entryId")
                    .updateChildren(updates)
                    .addOnSuccessListener {
                        // The outside twin also reschedules the prayer's reminders.
                        UpdateEntryAction(ctx, existing, entryType, prayerName, imamName, speakerName, khatibName,
                            khutbahTopic, khutbahTime, customLabel, topic, scheduledTime, endTime, recurrence,
                            selectedEndDate, iqomahDelayMinutes, isPrayer, sheet)(null)
                    }
                    .addOnFailureListener {
                        Toast.makeText(ctx, "Failed: ${it.message}", Toast.LENGTH_SHORT).show()
                    }
            } else {
                // push() makes a new unique child key on the device before anything is written.
                val ref = sheet.database.child("prayerRooms/${sheet.roomId}/prayerQueue").push()
                val entryId = ref.key ?: return
                // A new entry starts as pending, with iqomah waiting, no iqomah start time, zero
                // attendees and addedAt set to now. Its id field repeats the key it is stored
                // under.
                val entry = mapOf<String, Any>(
                    "id" to entryId,
                    "entryType" to entryType,
                    "prayerName" to prayerName,
                    "imamName" to imamName,
                    "khatibName" to khatibName,
                    "khutbahTopic" to khutbahTopic,
                    "khutbahTime" to khutbahTime,
                    "customLabel" to customLabel,
                    "endTime" to endTime,
                    "speakerName" to speakerName,
                    "topic" to topic,
                    "durationMinutes" to duration,
                    "scheduledTime" to scheduledTime,
                    "recurrence" to recurrence,
                    "recurrenceIntervalDays" to interval,
                    "recurrenceEndDate" to selectedEndDate.element,
                    "addedBy" to uid,
                    "addedAt" to System.currentTimeMillis(),
                    "status" to "pending",
                    "notes" to notes,
                    "iqomahDelayMinutes" to iqomahDelayMinutes,
                    "iqomahStatus" to "waiting",
                    "iqomahStartTime" to 0L,
                    "attendeeCount" to 0
                )
                // setValue replaces the whole node at the new key with this map.
                sheet.database.child("prayerRooms/${sheet.roomId}/prayerQueue/$entryId").setValue(entry)
                    // The outside twin also schedules the prayer's reminders.
                    .addOnSuccessListener(EntryQueuedAction(ctx, displayName, entryId, entryType, prayerName, imamName,
                        speakerName, topic, scheduledTime, recurrence, selectedEndDate, iqomahDelayMinutes, isPrayer, sheet))
                    .addOnFailureListener {
                        Toast.makeText(ctx, "Failed: ${it.message}", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }

    /**
     * Fills the fields from the arguments bundle. The fallbacks repeat the field initialisers, and
     * null arguments leave every field at its default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            roomId = it.getString(ARG_ROOM_ID, "")
            roomName = it.getString(ARG_ROOM_NAME, "")
            isAdmin = it.getBoolean(ARG_IS_ADMIN, false)
            queuePolicy = it.getString(ARG_QUEUE_POLICY, "admin_only")
            queueRadius = it.getInt(ARG_QUEUE_RADIUS, 0)
            distanceMeters = it.getFloat(ARG_DISTANCE, Float.MAX_VALUE)
            isRoomDisabled = it.getBoolean(ARG_IS_DISABLED, false)
            disabledReason = it.getString(ARG_DISABLED_REASON, "")
            roomAnnouncement = it.getString(ARG_ANNOUNCEMENT, "")
        }
    }

    /**
     * Only inflates the layout. Views are looked up and wired in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_queue_bottom_sheet, container, false)

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Started first so the prayer times are more likely to be loaded by the time the user
        // opens the entry dialog.
        loadCalculatedPrayerTimes()

        (view.parent as? View)?.setBackgroundColor(
            ContextCompat.getColor(requireContext(), R.color.card_background)
        )


        // Binds the lateinit views. The layout must contain all five ids, otherwise the assignment
        // throws.
        tvTitle = view.findViewById(R.id.tvQueueTitle)
        tvPolicy = view.findViewById(R.id.tvQueuePolicy)
        btnAdd = view.findViewById(R.id.btnAddQueue)
        recyclerQueue = view.findViewById(R.id.recyclerQueue)
        tvEmpty = view.findViewById(R.id.tvQueueEmpty)

        tvTitle.text = "🕌 Queue — $roomName"

        // ── Banners ──────────────────────────────────────────────────────────
        val bannerAnnouncement = view.findViewById<TextView>(R.id.bannerAnnouncement)
        Log.d("QueueBottomSheet", "onViewCreated: roomAnnouncement='$roomAnnouncement' (blank=${roomAnnouncement.isBlank()})")
        // The banner shows the announcement with a leading icon, and a blank text hides it. The
        // Log calls only trace which branch ran.
        if (roomAnnouncement.isNotBlank()) {
            bannerAnnouncement.text = "📢 $roomAnnouncement"
            bannerAnnouncement.visibility = View.VISIBLE
            Log.d("QueueBottomSheet", "Announcement banner SHOWN")
        } else {
            bannerAnnouncement.visibility = View.GONE
            Log.d("QueueBottomSheet", "Announcement banner hidden (blank)")
        }

        val bannerSuspended = view.findViewById<TextView>(R.id.bannerSuspended)
        Log.d("QueueBottomSheet", "onViewCreated: isRoomDisabled=$isRoomDisabled")
        if (isRoomDisabled) {
            // For example, a reason "maintenance" shows "🚫 Room suspended: maintenance". A blank
            // reason shows the prefix alone.
            bannerSuspended.text = "🚫 Room suspended" + if (disabledReason.isNotBlank()) ": $disabledReason" else ""
            bannerSuspended.visibility = View.VISIBLE
            Log.d("QueueBottomSheet", "Suspension banner SHOWN")
        } else {
            bannerSuspended.visibility = View.GONE
            Log.d("QueueBottomSheet", "Suspension banner hidden")
        }

        // Both open policies require the same proximity check below. "public" is not looser than
        // "proximity" in this sheet.
        val openPolicy = queuePolicy == "proximity" || queuePolicy == "public"
        // For example, a public room with a radius of 100 and a distance of 80 allows adding,
        // while an unknown distance (MAX_VALUE) does not. An admin of a suspended room cannot add
        // either.
        val canAdd = !isRoomDisabled && (isAdmin || (openPolicy && distanceMeters <= queueRadius))

        // The first matching branch wins, so suspension is reported ahead of admin rights, and
        // admin rights ahead of proximity.
        tvPolicy.text = when {
            isRoomDisabled -> "🚫 Room suspended — queue is read-only"
            isAdmin        -> "⚙️ Admin — you can manage this queue"
            openPolicy && distanceMeters <= queueRadius -> "📍 You are nearby — you can add to queue"
            openPolicy     -> "📍 Get within ${queueRadius}m to add (" +
                if (distanceMeters == Float.MAX_VALUE) "your distance is unknown)" else "you are ${distanceMeters.toInt()}m away)"
            else           -> "🔒 Only admin can add to queue"
        }

        // Hide add button entirely if not allowed
        btnAdd.visibility = if (canAdd) View.VISIBLE else View.GONE
        // The listener is set even when the button is hidden. It only opens the empty add dialog.
        btnAdd.setOnClickListener { showAddQueueDialog() }

        // The adapter gets the same permission inputs and one callback per row action. Each
        // callback routes to one of the private methods below.
        queueAdapter = QueueAdapter(
            queueEntries, isAdmin, queuePolicy, queueRadius, distanceMeters,
            onEdit = { showEditQueueDialog(it) },
            onDelete = { confirmDelete(it) },
            onCallIqomah = { callIqomah(it) },
            onJoin = { showJoinDialog(it) },
            onLeave = { leaveQueue(it) },
            onViewAttendees = { showAttendeeList(it) },
            joinedEntryIds = joinedEntryIds
        )

        // A vertical linear list, with the adapter set right after.
        recyclerQueue.layoutManager = LinearLayoutManager(requireContext())
        recyclerQueue.adapter = queueAdapter

        // Called last because onDataChange uses queueAdapter, tvEmpty and recyclerQueue, which
        // must already be set.
        listenForQueue()
    }

    // ─── Real-time Firebase listener ───────────────────────────────────────────

    private fun listenForQueue() {
        // Skip listener attach if no roomId to avoid Firebase path error
        if (roomId.isEmpty()) {
            // No listener is kept, so dbListener stays null, onDestroyView removes nothing, and
            // the list never fills.
            return
        }

        // The uid is captured once when the listener is built. A user signed out at that moment
        // never gets joined marks from snapshots.
        val uid = Firebase.auth.currentUser?.uid ?: ""
        // A value listener gets the whole prayerQueue node first on attach and then on every
        // change below it. Each call rebuilds the full list from scratch.
        val listener = object : ValueEventListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onDataChange(snapshot: DataSnapshot) {
                // Both collections are cleared first, so deleted entries and attendances that were
                // left disappear on the next snapshot.
                queueEntries.clear()
                joinedEntryIds.clear()
                for (child in snapshot.children) {
                    // Missing fields take defaults: entryType "prayer", recurrence "once", status
                    // "pending", iqomah delay 15, iqomahStatus "waiting", and 0 or "" elsewhere.
                    // Numbers are read as Long and then narrowed with toInt.
                    val entry = PrayerQueue(
                        id = child.key ?: "",
                        entryType = child.child("entryType").getValue(String::class.java) ?: "prayer",
                        prayerName = child.child("prayerName").getValue(String::class.java) ?: "",
                        imamName = child.child("imamName").getValue(String::class.java) ?: "",
                        speakerName = child.child("speakerName").getValue(String::class.java) ?: "",
                        khatibName = child.child("khatibName").getValue(String::class.java) ?: "",
                        khutbahTopic = child.child("khutbahTopic").getValue(String::class.java) ?: "",
                        khutbahTime = child.child("khutbahTime").getValue(Long::class.java) ?: 0L,
                        customLabel = child.child("customLabel").getValue(String::class.java) ?: "",
                        topic = child.child("topic").getValue(String::class.java) ?: "",
                        durationMinutes = (child.child("durationMinutes").getValue(Long::class.java) ?: 0L).toInt(),
                        scheduledTime = child.child("scheduledTime").getValue(Long::class.java) ?: 0L,
                        endTime = child.child("endTime").getValue(Long::class.java) ?: 0L,
                        recurrence = child.child("recurrence").getValue(String::class.java) ?: "once",
                        recurrenceIntervalDays = (child.child("recurrenceIntervalDays").getValue(Long::class.java) ?: 0L).toInt(),
                        recurrenceEndDate = child.child("recurrenceEndDate").getValue(Long::class.java) ?: 0L,
                        addedBy = child.child("addedBy").getValue(String::class.java) ?: "",
                        addedAt = child.child("addedAt").getValue(Long::class.java) ?: 0L,
                        status = child.child("status").getValue(String::class.java) ?: "pending",
                        notes = child.child("notes").getValue(String::class.java) ?: "",
                        iqomahDelayMinutes = (child.child("iqomahDelayMinutes").getValue(Long::class.java) ?: 15L).toInt(),
                        iqomahStatus = child.child("iqomahStatus").getValue(String::class.java) ?: "waiting",
                        iqomahStartTime = child.child("iqomahStartTime").getValue(Long::class.java) ?: 0L,
                        attendeeCount = (child.child("attendeeCount").getValue(Long::class.java) ?: 0L).toInt()
                    )
                    queueEntries.add(entry)
                    // The attendees node is keyed by uid, the same key showJoinDialog writes
                    // under. So the check is whether a child named after this user's uid exists.
                    if (uid.isNotEmpty() && child.child("attendees").hasChild(uid)) {
                        joinedEntryIds.add(entry.id)
                    }
                }
                // Re-sort by the effective (possibly recurring-derived)
                // entry, not the raw stored one.
                val now = System.currentTimeMillis()
                // Sorts by the effective entry's status (ongoing and iqomah, then pending, then the
                // rest), then its scheduledTime, and breaks ties by key, so entries with equal times
                // keep a fixed order across updates.
                queueEntries.map { it to it.getEffectiveEntry(now) }
                    .sortedWith(ThenByScheduledTimeComparator(StatusOrderComparator<Pair<PrayerQueue, PrayerQueue>>()).thenBy { it.first.id })
                    .map { it.first }
                    .also { sorted ->
                        queueEntries.clear()
                        // The sorted order goes back into the same list instance. Every entry's
                        // effective form is computed against the single `now` taken above.
                        queueEntries.addAll(sorted)
                    }
                // A full rebind, since the whole list may have changed order.
                queueAdapter.notifyDataSetChanged()
                // Swaps in the empty-state text when the snapshot has no children.
                tvEmpty.visibility = if (queueEntries.isEmpty()) View.VISIBLE else View.GONE
                recyclerQueue.visibility = if (queueEntries.isEmpty()) View.GONE else View.VISIBLE
            }
            override fun onCancelled(error: DatabaseError) {
                // Only logged. The list keeps whatever the last snapshot showed.
                Log.e("QueueBottomSheet", "listenForQueue cancelled: ${error.message}")
            }
        }
        // Kept so onDestroyView can remove this exact listener instance.
        dbListener = listener
        // Attached on the same path string that onDestroyView uses to remove it.
        database.child("prayerRooms/$roomId/prayerQueue").addValueEventListener(listener)
    }

    /**
     * A one-time read of the entry's attendees, not a live listener. Later joins do not update an
     * open dialog.
     */
    private fun showAttendeeList(entry: PrayerQueue) {
        val ref = database.child("prayerRooms/$roomId/prayerQueue/${entry.id}/attendees")
        ref.get().addOnSuccessListener { snap ->
            // A sheet closed before the read returned shows no dialog.
            if (!isAdded) return@addOnSuccessListener
            val names = mutableListOf<String>()
            snap.children.forEach { child ->
                val name = child.child("displayName").getValue(String::class.java) ?: "Anonymous"
                names.add(name)
            }
            // Keeps the dialog from showing an empty list.
            if (names.isEmpty()) names.add("(no one yet)")

            AlertDialog.Builder(requireContext())
                .setTitle("Attendees")
                .setItems(names.toTypedArray(), null)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    // ─── Add dialog — uses spinner for prayer name picker ─────────────────────

    private fun showAddQueueDialog() = showEntryDialog(null)
    /**
     * Add and edit share showEntryDialog. A null entry means add, and a non-null one fills every
     * field from it and saves by update.
     */
    private fun showEditQueueDialog(entry: PrayerQueue) = showEntryDialog(entry)

    @SuppressLint("NotifyDataSetChanged")
    private fun showEntryDialog(existing: PrayerQueue?) {
        // Taken once and captured by every picker and listener inside this dialog.
        val ctx = requireContext()
        val isEdit = existing != null

        val entryTypeLabels = arrayOf(
            "🕌 Prayer",
            "📖 Khutbah",
            "🎤 Speech / Talk",
            "👥 Majelis",
            "🧒 TPA (Qur'an class)",
            "📿 Tahsin",
            "📌 Other activity…"
        )
        // Index-aligned with entryTypeLabels. The spinner position is used as an index into this
        // array in applyTypeVisibility, onEntryDialogConfirm and the prayer spinner listener.
        val entryTypeKeys = arrayOf("prayer", "khutbah", "speech", "majelis", "tpa", "tahsin", "custom")
        // A stored entryType not in the list gives -1 from indexOf, which coerceAtLeast turns into
        // 0, "prayer".
        val initialTypeIdx = if (existing != null) entryTypeKeys.indexOf(existing.entryType).coerceAtLeast(0) else 0

        val spinnerType = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, entryTypeLabels)
                .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            setSelection(initialTypeIdx)
        }

        // ── Prayer name spinner ──────────────────────────────────────────────
        val prayers = arrayOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha", "Jumuah", "Tarawih", "Other")
        // For an edit, an unknown prayerName, including the empty one stored for non-prayer
        // entries, selects index 0, "Fajr".
        val spinnerPrayer = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, prayers)
                .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            if (existing != null) setSelection(prayers.indexOf(existing.prayerName).coerceAtLeast(0))
        }

        // ── Imam field (prayer only) ─────────────────────────────────────────
        val etImam = EditText(ctx).apply {
            hint = "Imam name (optional)"
            // minHeight and setPadding take pixels. textSize 16f is in sp. The fields below repeat
            // this styling.
            minHeight = 48
            setPadding(10, 10, 10, 10)
            gravity = Gravity.CENTER_VERTICAL
            textSize = 16f
            if (existing != null) setText(existing.imamName)
            setBackgroundResource(R.drawable.edit_text_border)
        }

        // ── Iqomah delay (prayer only, admin only) ───────────────────────────
        val etIqomahDelay = EditText(ctx).apply {
            hint = "Iqomah delay in minutes (default 15)"
            inputType = InputType.TYPE_CLASS_NUMBER
            minHeight = 48
            setPadding(10, 10, 10, 10)
            gravity = Gravity.CENTER_VERTICAL
            textSize = 16f
            // Always prefilled, with 15 when there is no stored value. So an admin who leaves it
            // alone saves 15.
            setText((existing?.iqomahDelayMinutes ?: 15).toString())
            setBackgroundResource(R.drawable.edit_text_border)
        }

        // ── Speaker name ─────────────────────────────────────────────────────
        val etSpeaker = EditText(ctx)
        etSpeaker.hint = "Speaker name"
        etSpeaker.minHeight = 48
        etSpeaker.setPadding(10, 10, 10, 10)
        etSpeaker.gravity = Gravity.CENTER_VERTICAL
        etSpeaker.textSize = 16f

        if (existing != null) {
            // A blank stored speaker falls back to the imam name. For example, editing a prayer
            // that had an imam and switching it to speech prefills the speaker.
            val existingSpeaker = existing.speakerName.ifBlank { existing.imamName }
            etSpeaker.setText(existingSpeaker)
        }

        etSpeaker.setBackgroundResource(R.drawable.edit_text_border)

        // ── Topic / title ────────────────────────────────────────────────────
        val etTopic = EditText(ctx)
        etTopic.hint = "Topic / title (optional)"
        etTopic.minHeight = 48
        etTopic.setPadding(10, 10, 10, 10)
        etTopic.gravity = Gravity.CENTER_VERTICAL
        etTopic.textSize = 16f

        if (existing != null) {
            etTopic.setText(existing.topic)
        }

        etTopic.setBackgroundResource(R.drawable.edit_text_border)

        // ── Duration ─────────────────────────────────────────────────────────
        val etDuration = EditText(ctx)
        etDuration.hint = "Estimated duration (minutes)"
        etDuration.inputType = InputType.TYPE_CLASS_NUMBER
        etDuration.minHeight = 48
        etDuration.setPadding(10, 10, 10, 10)
        etDuration.gravity = Gravity.CENTER_VERTICAL
        etDuration.textSize = 16f

        if (existing != null) {
            // A stored duration of 0 leaves the field empty so its hint shows.
            if (existing.durationMinutes > 0) {
                etDuration.setText(existing.durationMinutes.toString())
            }
        }

        etDuration.setBackgroundResource(R.drawable.edit_text_border)

        // ── Khatib name (Jumuah / Tarawih only) ──────────────────────────────
        val etKhatib = EditText(ctx)
        etKhatib.hint = "Khatib name (optional)"
        etKhatib.minHeight = 48
        etKhatib.setPadding(10, 10, 10, 10)
        etKhatib.gravity = Gravity.CENTER_VERTICAL
        etKhatib.textSize = 16f

        if (existing != null) {
            etKhatib.setText(existing.khatibName)
        }

        etKhatib.setBackgroundResource(R.drawable.edit_text_border)

        // Built before the prayer spinner's listener below, which toggles its visibility directly.
        val labelKhatib = label(ctx, "Khatib")

        // ── Khutbah topic (Jumuah only) ──────────────────────────────────────
        val etKhutbahTopic = EditText(ctx)
        etKhutbahTopic.hint = "Khutbah topic (optional)"
        etKhutbahTopic.minHeight = 48
        etKhutbahTopic.setPadding(10, 10, 10, 10)
        etKhutbahTopic.gravity = Gravity.CENTER_VERTICAL
        etKhutbahTopic.textSize = 16f

        if (existing != null) {
            etKhutbahTopic.setText(existing.khutbahTopic)
        }

        etKhutbahTopic.setBackgroundResource(R.drawable.edit_text_border)

        val labelKhutbahTopic = label(ctx, "Khutbah topic")

        // ── Khutbah time (Jumuah only) ───────────────────────────────────────
        val labelKhutbahTime = label(ctx, "Khutbah starts")

        // ── Custom label (custom only) ───────────────────────────────────────
        val etCustomLabel = EditText(ctx)
        etCustomLabel.hint = "Activity name (e.g. Kajian Subuh)"
        etCustomLabel.minHeight = 48
        etCustomLabel.setPadding(10, 10, 10, 10)
        etCustomLabel.gravity = Gravity.CENTER_VERTICAL
        etCustomLabel.textSize = 16f

        if (existing != null) {
            etCustomLabel.setText(existing.customLabel)
        }

        etCustomLabel.setBackgroundResource(R.drawable.edit_text_border)

        // ── Date & time picker ───────────────────────────────────────────────
        // Held in Ref holders, as are the end, khutbah and end-date times below, so that the pickers
        // and Add/Save (shared with the outside listeners) read and write the same values.
        val selectedCalendar = Ref.ObjectRef<Calendar>()
        selectedCalendar.element = Calendar.getInstance().apply {
            // For edit: use the existing scheduled time; for add: next 15-min round
            existing?.takeIf { it.scheduledTime > 0 }?.let {
                // An edit with a stored time of 0 or less skips this and is rounded like a new
                // entry.
                timeInMillis = it.scheduledTime
            } ?: run {
                // Moves the start to the next quarter hour. 10:07 becomes 10:15, an exact 10:15
                // moves on to 10:30, and 10:50 sets minute 60, which becomes 11:00.
                val min = get(Calendar.MINUTE)
                // Lenient calendar: a value of 60 rolls over into the next hour
                set(Calendar.MINUTE, (min / 15 + 1) * 15)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
        }
        // The full date and time format shared by the start, end and khutbah buttons, in the
        // device locale.
        val sdf = SimpleDateFormat("EEE, d MMM yyyy · HH:mm", Locale.getDefault())
        val btnPickTime = Button(ctx).apply {
            text = "📅 ${sdf.format(selectedCalendar.element.time)}"
            setBackgroundColor(Color.parseColor("#f5f5f5"))
            setTextColor(Color.parseColor("#333333"))
        }

        // Two steps: the date dialog, and then the time dialog opened from its callback.
        // Cancelling the time step keeps the new date with the old time.
        btnPickTime.setOnClickListener {
            // DatePickerDialog uses 0-based months like Calendar, so year, month and day pass
            // straight through in both directions.
            DatePickerDialog(
                ctx,
                { _, y, m, d ->
                    selectedCalendar.element.set(y, m, d)
                    TimePickerDialog(
                        ctx,
                        { _, h, min ->
                            selectedCalendar.element.set(Calendar.HOUR_OF_DAY, h)
                            // Only hour and minute change here. Seconds and milliseconds stay as
                            // they were in the calendar.
                            selectedCalendar.element.set(Calendar.MINUTE, min)
                            btnPickTime.text = "📅 ${sdf.format(selectedCalendar.element.time)}"
                        },
                        selectedCalendar.element.get(Calendar.HOUR_OF_DAY),
                        selectedCalendar.element.get(Calendar.MINUTE),
                        true
                    ).show()
                },
                selectedCalendar.element.get(Calendar.YEAR),
                selectedCalendar.element.get(Calendar.MONTH),
                selectedCalendar.element.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // ── End time (for majelis/tpa/tahsin/custom) ────────────────────────────
        val selectedEndTime = Ref.LongRef().apply { element = existing?.endTime.takeIf { (it ?: 0L) > 0 } ?: 0L }
        // Shows a stored end time, or a prompt when the end is 0, meaning unset.
        val btnPickEnd = Button(ctx).apply {
            text = if (selectedEndTime.element > 0L) "🕓 Ends ${sdf.format(Date(selectedEndTime.element))}" else "🕓 Set end time (optional)"
            setBackgroundColor(Color.parseColor("#f0f0f0"))
            setTextColor(Color.parseColor("#555555"))
        }

        // The companion handler gets the shared holders, so the end it picks is computed against
        // the current start.
        btnPickEnd.setOnClickListener { onEndTimePickClick(ctx, selectedEndTime, selectedCalendar, btnPickEnd, sdf, it) }

        // ── Khutbah starts time (Jumuah only) ─────────────────────────────────
        val khutbahLeadMinutes = 15 // default: khutbah starts 15 min before ṣalah
        // A stored khutbah time of 0 or less counts as unset, which makes Add/Save fall back to
        // start minus the lead.
        val selectedKhutbahTime = Ref.LongRef().apply { element = existing?.khutbahTime.takeIf { (it ?: 0L) > 0 } ?: 0L }
        val btnPickKhutbah = Button(ctx).apply {
            text = if (selectedKhutbahTime.element > 0L) "🎙 Khutbah ${sdf.format(Date(selectedKhutbahTime.element))}" else "🎙 Set khutbah start (defaults to $khutbahLeadMinutes min before)"
            setBackgroundColor(Color.parseColor("#f0f0f0"))
            setTextColor(Color.parseColor("#555555"))
        }

        // Same pattern as the end picker. The handler writes selectedKhutbahTime and relabels this
        // button.
        btnPickKhutbah.setOnClickListener {
            onKhutbahTimePickClick(ctx, selectedKhutbahTime, selectedCalendar, khutbahLeadMinutes, btnPickKhutbah, sdf, it)
        }

        // Hint showing the pre-computed time for the selected prayer.
        val tvCalcHint = TextView(ctx).apply {
            textSize = 12f
            // Secondary text color from resources. The text itself is set only by
            // applyCalculatedTime.
            setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
        }

        // This local helper binds the dialog's own views. The seven-argument call inside resolves
        // to the companion function of the same name, not to this two-argument one.
        fun applyCalculatedTime(prayerName: String, autoSetTime: Boolean) =
            applyCalculatedTime(this, tvCalcHint, selectedCalendar, btnPickTime, sdf, prayerName, autoSetTime)

        // Re-show Khatib/Khutbah fields when prayer name changes (Jumuah/Tarawih matter)
        spinnerPrayer.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Repeats applyTypeVisibility's khatib and khutbah rules for a prayer change without
            // touching the other fields. It also shows the calculated time, and moves the start to
            // it only for a new entry, so an edit keeps its saved time.
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Read from the type spinner so that picking a prayer while another type is
                // selected keeps the khatib and khutbah fields hidden.
                val isPrayer = entryTypeKeys[spinnerType.selectedItemPosition] == "prayer"
                val prayerName = prayers.getOrNull(pos) ?: ""
                val prayerHasKhatib = isPrayer && (prayerName == "Jumuah" || prayerName == "Tarawih")
                val prayerHasKhutbah = isPrayer && prayerName == "Jumuah"
                labelKhatib.visibility = if (prayerHasKhatib) View.VISIBLE else View.GONE
                etKhatib.visibility = if (prayerHasKhatib) View.VISIBLE else View.GONE
                labelKhutbahTopic.visibility = if (prayerHasKhutbah) View.VISIBLE else View.GONE
                etKhutbahTopic.visibility = if (prayerHasKhutbah) View.VISIBLE else View.GONE
                labelKhutbahTime.visibility = if (prayerHasKhutbah) View.VISIBLE else View.GONE
                btnPickKhutbah.visibility = if (prayerHasKhutbah) View.VISIBLE else View.GONE
                applyCalculatedTime(prayerName, autoSetTime = !isEdit)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // ── Recurring ────────────────────────────────────────────────────────
        val recurrenceOptions = arrayOf(
            "Once", "Daily", "Weekly", "Bi-weekly (14d)", "Monthly", "Custom (interval in days)"
        )
        // Index-aligned with recurrenceOptions. onEntryDialogConfirm relies on "custom" being at
        // index 5.
        val recurrenceKeys = arrayOf("once", "daily", "weekly", "half_month", "monthly", "custom")
        val spinnerRecurrence = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, recurrenceOptions)
                .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            if (existing != null) {
                // An unknown stored recurrence selects index 0, "once".
                setSelection(recurrenceKeys.indexOf(existing.recurrence).coerceAtLeast(0))
            }
        }

        val etCustomInterval = EditText(ctx).apply {
            hint = "Interval in days (e.g. 10)"
            inputType = InputType.TYPE_CLASS_NUMBER
            // At first the interval field is visible only for an entry already stored as custom.
            visibility = if (existing?.recurrence == "custom") View.VISIBLE else View.GONE
            minHeight = 48
            setPadding(10, 10, 10, 10)
            gravity = Gravity.CENTER_VERTICAL
            textSize = 16f
            // An interval of 0 or less leaves the field empty.
            if (existing != null && existing.recurrenceIntervalDays > 0) {
                setText(existing.recurrenceIntervalDays.toString())
            }
            setBackgroundResource(R.drawable.edit_text_border)
        }

        // 0 means no end date. This holder is saved as recurrenceEndDate for every recurrence,
        // "once" included.
        val selectedEndDate = Ref.LongRef().apply { element = existing?.recurrenceEndDate.takeIf { (it ?: 0L) > 0 } ?: 0L }

        val btnEndDate = Button(ctx).apply {
            // Shows only the date of the stored end, without its time.
            text = if (selectedEndDate.element > 0L) "Until: ${SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(selectedEndDate.element)}" else "Set End Date (Optional)"
            setBackgroundColor(Color.parseColor("#f0f0f0"))
            setTextColor(Color.parseColor("#555555"))
            // Hidden for new entries and for non-recurring edits.
            visibility = if (existing?.recurrence == "once" || existing == null) View.GONE else View.VISIBLE
            setOnClickListener {
                // The date dialog opens at the stored end date, or today when none is set.
                val cal = java.util.Calendar.getInstance().apply {
                    if (selectedEndDate.element > 0) timeInMillis = selectedEndDate.element
                }
                DatePickerDialog(
                    ctx,
                    { _, y, m, d ->
                        cal.set(y, m, d, 23, 59, 59)
                        selectedEndDate.element = cal.timeInMillis
                        val f = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
                        text = "Until: ${f.format(selectedEndDate.element)}"
                    },
                    cal.get(java.util.Calendar.YEAR),
                    cal.get(java.util.Calendar.MONTH),
                    cal.get(java.util.Calendar.DAY_OF_MONTH)
                ).apply {
                    // The neutral "Clear" button resets the end date to 0, "no end", and restores
                    // the prompt text.
                    setButton(DatePickerDialog.BUTTON_NEUTRAL, "Clear") { _, _ ->
                        selectedEndDate.element = 0L
                        text = "Set End Date (Optional)"
                    }
                }.show()
            }
        }

        // Switching back to "once" drops any chosen end date, and its button text, so it isn't saved.
        spinnerRecurrence.onItemSelectedListener = RecurrenceSelectedListener(etCustomInterval, btnEndDate, selectedEndDate)

        // ── Notes ────────────────────────────────────────────────────────────
        val etNotes = EditText(ctx).apply {
            // Free text, trimmed on save. Empty notes are stored as "".
            hint = "Notes (optional)"
            minHeight = 48
            setPadding(10, 10, 10, 10)
            gravity = Gravity.CENTER_VERTICAL
            textSize = 16f
            if (existing != null) {
                setText(existing.notes)
            }
            setBackgroundResource(R.drawable.edit_text_border)
        }

        // ── Labels ───────────────────────────────────────────────────────────
        val labelPrayerName = label(ctx, "Prayer")
        // Each label's visibility is switched together with its field by applyTypeVisibility.
        val labelImam = label(ctx, "Imam")
        val labelCustom = label(ctx, "Activity name")
        val labelEndTime = label(ctx, "End time")
        val labelIqomah = label(ctx, "Iqomah delay (min)")
        val labelSpeaker = label(ctx, "Speaker")
        val labelTopic = label(ctx, "Topic / Title")
        val labelDuration = label(ctx, "Duration (minutes)")

        // ── Layout ───────────────────────────────────────────────────────────
        val container = LinearLayout(ctx).apply {
            // Fields are stacked in a fixed order. Visibility, not adding and removing views,
            // decides what shows.
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)

            addView(label(ctx, "Type"))
            addView(spinnerType)

            addView(labelPrayerName)
            addView(spinnerPrayer)
            addView(labelImam)
            addView(etImam)
            addView(labelKhatib)
            addView(etKhatib)
            addView(labelKhutbahTopic)
            addView(etKhutbahTopic)
            addView(labelKhutbahTime)
            addView(btnPickKhutbah)
            addView(labelCustom)
            addView(etCustomLabel)
            addView(labelSpeaker); addView(etSpeaker)
            addView(labelTopic); addView(etTopic)
            addView(labelDuration); addView(etDuration)
            addView(label(ctx, "Scheduled Time"))
            addView(btnPickTime)
            addView(tvCalcHint)
            addView(labelEndTime)
            addView(btnPickEnd)
            addView(label(ctx, "Recurrence"))
            addView(spinnerRecurrence)
            addView(etCustomInterval)
            addView(btnEndDate)

            // Non-admins never get the iqomah views in the layout. Their values still exist and
            // are read on save only when isAdmin is true.
            if (isAdmin) { addView(labelIqomah); addView(etIqomahDelay) }
            addView(etNotes)
        }

        // ============================================================
        // SHOW/HIDE fields based on entry type
        // ============================================================
        fun applyTypeVisibility(typeIdx: Int) {
            // Passes this sheet so the companion function can read isAdmin.
            applyTypeVisibility(
                entryTypeKeys, prayers, spinnerPrayer, labelKhatib, etKhatib, labelKhutbahTopic, etKhutbahTopic,
                labelKhutbahTime, btnPickKhutbah, labelCustom, etCustomLabel, labelEndTime, btnPickEnd, labelPrayerName,
                labelImam, etImam, labelIqomah, this, etIqomahDelay, labelSpeaker, etSpeaker, labelTopic, etTopic,
                labelDuration, etDuration, typeIdx
            )
            // The calculated prayer time is a prayer's hint only.
            tvCalcHint.visibility = if (entryTypeKeys[typeIdx] == "prayer") View.VISIBLE else View.GONE
        }

        // Apply initial visibility based on existing entryType (edit mode) or default (add mode)
        applyTypeVisibility(initialTypeIdx)

        // Build all sub-views first (declared above), then wire the spinner listener
        spinnerType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Re-applies every type rule whenever the type changes, including the calculated-hint
            // visibility.
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                applyTypeVisibility(pos)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // ── Dialog ───────────────────────────────────────────────────────────
        val titleText = when {
            // Only khutbah and speech get their own title. Any other edited type, activities
            // included, is titled "Edit Prayer Session".
            existing?.entryType == "khutbah" -> "✏️ Edit Khutbah"
            existing?.entryType == "speech" -> "✏️ Edit Speech"
            isEdit -> "✏️ Edit Prayer Session"
            else -> "➕ Add Queue Entry"
        }

        // The positive button passes every field and holder to onEntryDialogConfirm, which
        // validates and writes. Cancel only closes the dialog.
        AlertDialog.Builder(ctx)
            .setTitle(titleText)
            .setView(container)
            .setPositiveButton(if (isEdit) "Save" else "Add") { dialog, which ->
                onEntryDialogConfirm(
                    spinnerType, prayers, entryTypeKeys, spinnerPrayer, etKhatib, etKhutbahTopic, etCustomLabel,
                    etCustomInterval, selectedKhutbahTime, selectedCalendar, khutbahLeadMinutes,
                    selectedEndDate, etImam, etSpeaker, etDuration, recurrenceKeys,
                    spinnerRecurrence, ctx, etIqomahDelay, this, etTopic, existing,
                    etNotes, isEdit, selectedEndTime, dialog, which
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Called from the row's iqomah action. One updateChildren sets the start time, iqomahStatus
     * and status together, so the listener sees the three in a single change.
     */
    private fun callIqomah(entry: PrayerQueue) {
        // Taken now: the sheet may be closed before the write completes.
        val ctx = requireContext()
        val ref = database.child("prayerRooms/$roomId/prayerQueue/${entry.id}")
        val now = System.currentTimeMillis()

        ref.updateChildren(mapOf(
            "iqomahStatus" to "started",
            "iqomahStartTime" to now,
            "status" to "iqomah"
        )).addOnSuccessListener {
            // The toasts use the context taken before the write, so they show even if the sheet
            // has closed.
            Toast.makeText(ctx, "📢 Iqomah called!", Toast.LENGTH_SHORT).show()
        }.addOnFailureListener { e ->
            Toast.makeText(ctx, "Failed to call iqomah: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun showJoinDialog(entry: PrayerQueue) {
        // Taken before the checks below, each of which shows a toast and returns.
        val ctx = requireContext()
        // The row's Join button disabled itself on the tap. Rebinding enables it again, so a
        // refused or cancelled join leaves it usable.
        queueAdapter.notifyDataSetChanged()
        // A signed-out user gets a toast and no dialog.
        val uid = Firebase.auth.currentUser?.uid ?: run {
            Toast.makeText(ctx, "❌ Please sign in first", Toast.LENGTH_SHORT).show()
            return
        }

        // For example, with a radius of 100 and a distance of 150, the toast reads "150m, need
        // ≤100m". An unknown distance is always refused here.
        if (distanceMeters > queueRadius) {
            Toast.makeText(ctx, "❌ You're too far away (${if (distanceMeters == Float.MAX_VALUE) "distance unknown" else "${distanceMeters.toInt()}m"}, need ≤${queueRadius}m)", Toast.LENGTH_SHORT).show()
            return
        }

        // Entries whose stored status is "done" cannot be joined.
        if (entry.status == "done") {
            Toast.makeText(ctx, "❌ This prayer is already done", Toast.LENGTH_SHORT).show()
            return
        }

        // Checked against the local set filled from the latest snapshot.
        if (joinedEntryIds.contains(entry.id)) {
            Toast.makeText(ctx, "✓ You're already in this queue", Toast.LENGTH_SHORT).show()
            return
        }

        // Prefilled with 5, and an empty or non-numeric value on Join also becomes 5.
        val etWalking = EditText(ctx).apply {
            hint = "Walking time in minutes (e.g. 5)"
            inputType = InputType.TYPE_CLASS_NUMBER
            minHeight = 56
            setPadding(16, 16, 16, 16)
            gravity = Gravity.CENTER_VERTICAL
            setText("5")
        }

        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(label(ctx, "How many minutes to walk here?"))
            addView(etWalking)
        }

        AlertDialog.Builder(ctx)
            .setTitle("🙋 I'll join ${entry.displayTitle()}")
            .setView(container)
            .setPositiveButton("Join") { _, _ ->
                val walkingMin = etWalking.text.toString().toIntOrNull() ?: 5
                val user = Firebase.auth.currentUser
                
                // Order of choice: an anonymous user's saved guest nickname (default "Guest"),
                // then the account display name, then its email, then "Anonymous".
                val name = when {
                    user != null && user.isAnonymous -> {
                        val prefs = requireContext().getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                        prefs.getString("guest_nickname", "Guest") ?: "Guest"
                    }
                    user?.displayName?.isNotBlank() == true -> user.displayName!!
                    user?.email?.isNotBlank() == true -> user.email!!
                    else -> "Anonymous"
                }
                
                // The stored attendee record. showAttendeeList later reads only displayName from
                // it.
                val attendeeData = mapOf(
                    "uid" to uid,
                    "displayName" to name,
                    "walkingMinutes" to walkingMin,
                    "joinedAt" to System.currentTimeMillis()
                )

                // The entry reference is passed to the success action along with the sheet, the
                // entry and the context.
                val entryRef = database.child("prayerRooms/$roomId/prayerQueue/${entry.id}")
                // Keyed by uid, so joining again overwrites the same attendee instead of adding a
                // duplicate.
                // The outside twin also counts the attendee in attendeeCount. It marks the entry
                // joined locally right away; the live listener later rebuilds the same set from
                // attendees.
                entryRef.child("attendees/$uid").setValue(attendeeData)
                    .addOnSuccessListener(JoinEntryAction(entryRef, this, entry, ctx))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun leaveQueue(entry: PrayerQueue) {
        // Silently does nothing when signed out.
        val uid = Firebase.auth.currentUser?.uid ?: return
        // The attendee removed is the child named after this user's uid under the entry.
        val entryRef = database.child("prayerRooms/$roomId/prayerQueue/${entry.id}")
        // No failure handler: if removal fails, the joined mark stays until the listener reports
        // otherwise.
        // The outside twin also lowers attendeeCount in LeaveQueueHandler's transaction.
        entryRef.child("attendees/$uid").removeValue()
            .addOnSuccessListener { LeaveQueueAction(entryRef, this, entry)(null) }
    }

    /**
     * Asks before deleting. The entry's whole node, attendees included, is removed in one call.
     */
    private fun confirmDelete(entry: PrayerQueue) {
        val ctx = requireContext()
        AlertDialog.Builder(ctx)
            .setTitle("Remove from Queue?")
            .setMessage("Remove \"${entry.displayTitle()}\"?")
            .setPositiveButton("REMOVE") { _, _ ->
                database.child("prayerRooms/$roomId/prayerQueue/${entry.id}")
                    .removeValue()
                    .addOnSuccessListener {
                        // The row is dropped from the adapter at once, without waiting for the
                        // live listener's next snapshot.
                        queueAdapter.removeEntry(entry)
                        // The outside twin shows the toast and cancels the entry's reminders.
                        ConfirmDeleteAction(ctx, entry)(null)
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Small gray caption with 8 px top padding, placed above each field in the entry and join
     * dialogs.
     */
    private fun label(ctx: android.content.Context, text: String) =
        TextView(ctx).apply {
            this.text = text
            textSize = 12f
            setTextColor(Color.GRAY)
            setPadding(0, 8, 0, 0)
        }

    /**
     * Detaches the queue listener when the view goes away, so onDataChange stops running against
     * views that no longer exist. The path is rebuilt from roomId, which must match the one used
     * when attaching.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        dbListener?.let {
            database.child("prayerRooms/$roomId/prayerQueue").removeEventListener(it)
        }
        // Cleared so that a later onDestroyView, without a new listener attached, removes nothing.
        dbListener = null
    }
}
