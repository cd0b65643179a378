/*
 * Binds a list of PrayerQueue entries into item_queue card rows for a RecyclerView, turning each
 * stored entry into an effective entry for the current time before reading any field from it. Each
 * bind sets the row's text, visibility and click handlers from that entry and from the
 * adapter-wide values fixed at construction: admin status, queue policy, radius, the viewer's
 * distance and the set of joined entry IDs. Clicks pass the stored entry, not the effective one,
 * back to the caller's callbacks. removeEntry lets the caller drop a row in place after a delete
 * without rebuilding the adapter.
 */
package com.example.toa

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * QueueAdapter — lists prayer queue entries and general activity entries.
 */
class QueueAdapter(
    private val entries: List<PrayerQueue>,
    private val isAdmin: Boolean,
    private val queuePolicy: String = "admin_only",
    private val queueRadius: Int = 0,
    private val distanceMeters: Float = Float.MAX_VALUE,
    private val onEdit: (PrayerQueue) -> Unit,
    private val onDelete: (PrayerQueue) -> Unit,
    private val onCallIqomah: (PrayerQueue) -> Unit,
    private val onJoin: (PrayerQueue) -> Unit,          // regular user joins
    private val onLeave: (PrayerQueue) -> Unit,         // regular user leaves queue
    private val onViewAttendees: (PrayerQueue) -> Unit,
    private val joinedEntryIds: Set<String> = emptySet() // entry IDs the current user has joined
) : RecyclerView.Adapter<QueueAdapter.ViewHolder>() {

    /**
     * Looks up every view of one row once, when the holder is created, so binding only sets
     * properties; the layout must contain all these IDs, or assigning a missing view to these
     * non-null fields throws at construction.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val statusDot: View            = view.findViewById(R.id.queueStatusDot)
        val tvPrayerName: TextView     = view.findViewById(R.id.tvQueuePrayerName)
        val tvRecurrence: TextView     = view.findViewById(R.id.tvQueueRecurrence)
        val tvIqomahBadge: TextView    = view.findViewById(R.id.tvIqomahBadge)
        val tvImam: TextView           = view.findViewById(R.id.tvQueueImam)
        val tvTime: TextView           = view.findViewById(R.id.tvQueueTime)
        val tvIqomahTime: TextView     = view.findViewById(R.id.tvIqomahTime)
        val btnAttendees: Button       = view.findViewById(R.id.btnQueueAttendees)
        val tvNotes: TextView          = view.findViewById(R.id.tvQueueNotes)
        val btnEdit: Button            = view.findViewById(R.id.btnQueueEdit)
        val btnDelete: Button          = view.findViewById(R.id.btnQueueDelete)
        val layoutIqomahAction: LinearLayout = view.findViewById(R.id.layoutIqomahAction)
        val tvIqomahCountdown: TextView      = view.findViewById(R.id.tvIqomahCountdown)
        val btnCallIqomah: Button            = view.findViewById(R.id.btnCallIqomah)
        val layoutJoinSection: LinearLayout  = view.findViewById(R.id.layoutJoinSection)
        val btnJoinPrayer: Button            = view.findViewById(R.id.btnJoinPrayer)
        val btnLeaveQueue: Button            = view.findViewById(R.id.btnLeaveQueue)
    }

    /**
     * Inflating with attachToRoot false leaves attaching to RecyclerView, while passing parent
     * still lets the layout's params resolve against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_queue, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stored = entries[position]
        // The clock is read once, so the effective entry, the ongoing check and the iqomah
        // countdown all use the same instant.
        val now    = System.currentTimeMillis()
        val entry  = stored.getEffectiveEntry(now)
        // A signed-out user gets an empty uid.
        val uid    = Firebase.auth.currentUser?.uid ?: ""
        // Only "prayer" or a blank type counts as a prayer; any other type, including one the name
        // switch sends to its else branch, takes the speaker and duration path and skips the
        // iqomah rows.
        val isPrayer = entry.entryType == "prayer" || entry.entryType.isBlank()

        // ── Prayer / activity name ────────────────────────────────────────────
        holder.tvPrayerName.text = when (entry.entryType) {
            "speech"  -> "🎤 ${entry.topic.ifBlank { "Speech / Talk" }}"
            "khutbah" -> "📖 Khutbah${if (entry.topic.isNotBlank()) " · ${entry.topic}" else ""}"
            "tpa"     -> "🧒 TPA${if (entry.topic.isNotBlank()) " · ${entry.topic}" else ""}"
            "majelis" -> "👥 Majelis${if (entry.topic.isNotBlank()) " · ${entry.topic}" else ""}"
            "tahsin"  -> "📿 Tahsin${if (entry.topic.isNotBlank()) " · ${entry.topic}" else ""}"
            "custom"  -> "📌 ${entry.customLabel.ifBlank { "Activity" }}"
            else      -> "🕌 ${entry.prayerName}"
        }

        // ── Status dot ──────────────────────────────────────────────────────
        val dotColor = when (entry.status) {
            "ongoing" -> Color.parseColor("#43a047")
            "iqomah"  -> Color.parseColor("#43a047")
            "done"    -> Color.parseColor("#9e9e9e")
            else      -> Color.parseColor("#fb8c00")
        }
        // Ongoing and iqomah share one colour, done has its own, and every other status, including
        // pending, falls to the last colour.
        holder.statusDot.setBackgroundColor(dotColor)

        // ── Iqomah badge ─────────────────────────────────────────────────────
        if (entry.status == "iqomah" || entry.iqomahStatus == "started") {
            // Either condition shows the badge, so it can appear while status is still pending or
            // ongoing once iqomahStatus is started.
            holder.tvIqomahBadge.visibility = View.VISIBLE
        } else {
            holder.tvIqomahBadge.visibility = View.GONE
        }

        // ── Recurrence badge ─────────────────────────────────────────────────
        holder.tvRecurrence.text = when (entry.recurrence) {
            "daily"      -> "Daily"
            "weekly"     -> "Weekly"
            "monthly"    -> "Monthly"
            "half_month" -> "Bi-weekly"
            "custom"     -> "Every ${entry.recurrenceIntervalDays}d"
            else         -> "Once"
        }
        // Done entries fade this label to 0.5, and the whole card is also dimmed to 0.55 below, so
        // the label ends near 0.5 × 0.55 = 0.275.
        holder.tvRecurrence.alpha = if (entry.status == "done") 0.5f else 1f

        // ── Imam / Khatib / Topic info ────────────────────────────────────────
        if (isPrayer) {
            holder.tvImam.visibility = View.VISIBLE
            // imamName is checked with isNotEmpty, so a whitespace-only name is printed as is,
            // while the khatib and speaker checks use isNotBlank.
            val imamPart = if (entry.imamName.isNotEmpty())   "Imam: ${entry.imamName}"   else "Imam: —"
            val khatibPart = if (entry.khatibName.isNotBlank()) "  ·  🎙 Khatib: ${entry.khatibName}" else ""
            // A non-blank summary goes on its own line through the platform line separator, making
            // the field two lines.
            val summaryPart = entry.khutbahSummary().let { if (it.isNotBlank()) "${System.lineSeparator()}📖 $it" else "" }
            holder.tvImam.text = imamPart + khatibPart + summaryPart
        } else {
            // Non-prayer entries show speaker and duration in the same field
            holder.tvImam.visibility = View.VISIBLE
            val speakerPart = if (entry.speakerName.isNotBlank()) "👤 ${entry.speakerName}" else "👤 Speaker: —"
            // A zero or negative duration leaves out the duration part entirely.
            val durationPart = if (entry.durationMinutes > 0) "  ·  ⏱ ${entry.durationMinutes} min" else ""
            holder.tvImam.text = speakerPart + durationPart
        }

        // ── Times ────────────────────────────────────────────────────────────
        val sdf = SimpleDateFormat("HH:mm · EEE, d MMM yyyy", Locale.getDefault())
        // A scheduledTime of 0 or less is treated as unset and shown as a dash.
        val startStr = if (entry.scheduledTime > 0) sdf.format(Date(entry.scheduledTime)) else "—"
        // The end is shown only when strictly after the start, and only as HH:mm, so an end on a
        // later day shows no date.
        holder.tvTime.text = if (entry.endTime > entry.scheduledTime) {
            val endSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            "🕐 $startStr  →  ${endSdf.format(Date(entry.endTime))}"
        } else {
            "🕐 $startStr"
        }

        // Example: a 12:00 start with iqomahDelayMinutes 10 gives 12:00 plus 600,000 ms, which is
        // 12:10; multiplying by a Long literal keeps the product out of Int range limits.
        val iqomahMs = entry.scheduledTime + entry.iqomahDelayMinutes * 60_000L
        if (isPrayer && entry.scheduledTime > 0 && entry.status != "done") {
            val iqomahSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            holder.tvIqomahTime.visibility = View.VISIBLE
            // Once iqomah has started, the recorded iqomahStartTime replaces the planned time and
            // delay.
            holder.tvIqomahTime.text = if (entry.iqomahStatus == "started") {
                "🔔 Iqomah started: ${iqomahSdf.format(Date(entry.iqomahStartTime))}"
            } else {
                "🔔 Iqomah: ${iqomahSdf.format(Date(iqomahMs))} (+${entry.iqomahDelayMinutes} min)"
            }
        } else {
            holder.tvIqomahTime.visibility = View.GONE
        }

        // ── Attendee count ────────────────────────────────────────────────────
        if (entry.attendeeCount > 0) {
            holder.btnAttendees.visibility = View.VISIBLE
            holder.btnAttendees.text = "👥 ${entry.attendeeCount} joining"
            holder.btnAttendees.setOnClickListener { onViewAttendees(stored) }
        } else {
            holder.btnAttendees.visibility = View.GONE
            // Clearing the listener means a recycled row that hides this button keeps no handler
            // from an earlier entry.
            holder.btnAttendees.setOnClickListener(null)
        }

        // ── Notes ────────────────────────────────────────────────────────────
        if (entry.notes.isNotEmpty()) {
            holder.tvNotes.visibility = View.VISIBLE
            holder.tvNotes.text = entry.notes
        } else {
            holder.tvNotes.visibility = View.GONE
        }

        // ── Edit / delete actions ────────────────────────────────────────────
        // Non-admins may edit when the policy allows it and they are within the queue radius
        val canAddQueue = isAdmin ||
            ((queuePolicy == "proximity" || queuePolicy == "public") && distanceMeters <= queueRadius)
        val canDelete = isAdmin
        // Example: with policy public, radius 100 and distance 80, a non-admin gets Edit; with the
        // default radius 0 and distance Float.MAX_VALUE a non-admin never does. Delete stays
        // admin-only whatever the policy or distance.
        if (canAddQueue) {
            holder.btnEdit.visibility   = View.VISIBLE
            holder.btnEdit.setOnClickListener { onEdit(stored) }
        } else {
            holder.btnEdit.visibility   = View.GONE
        }
        if (canDelete) {
            holder.btnDelete.visibility = View.VISIBLE
            holder.btnDelete.setOnClickListener { onDelete(stored) }
        } else {
            holder.btnDelete.visibility = View.GONE
        }

        // ── Iqomah admin action ───────────────────────────────────────────────
        // Nothing stores "ongoing": a pending prayer is ongoing from its time through the same
        // 2-hour session window that getEffectiveEntry keeps an occurrence for.
        val ongoing = entry.status == "ongoing" ||
            (entry.status == "pending" && now - entry.scheduledTime in 0 until 2 * 60 * 60 * 1000L)
        // Example: 30 minutes after the start the difference is 1,800,000 ms, inside 0 until
        // 7,200,000, so a pending prayer counts as ongoing; five minutes before the start it is
        // negative and does not. The action is hidden once iqomah has started.
        if (isPrayer && isAdmin &&
            ongoing && entry.iqomahStatus != "started"
        ) {
            holder.layoutIqomahAction.visibility = View.VISIBLE
            // toMinutes truncates and negatives clamp to 0: with 90 seconds left it shows 1 min,
            // and with 59 seconds or any time past iqomahMs it shows Iqomah time!.
            val minsLeftIqomah = TimeUnit.MILLISECONDS.toMinutes(iqomahMs - now).coerceAtLeast(0L)
            holder.tvIqomahCountdown.text = if (minsLeftIqomah > 0)
                "Iqomah in $minsLeftIqomah min" else "Iqomah time!"
            holder.btnCallIqomah.setOnClickListener { onCallIqomah(stored) }
        } else {
            holder.layoutIqomahAction.visibility = View.GONE
        }

        // ── Join / Leave for regular users ────────────────────────────────────
        if (entry.status != "done") {
            // The join section shows for every entry that is not done, for admins and regular
            // users alike.
            holder.layoutJoinSection.visibility = View.VISIBLE
            // A tap disables the button; a recycled or rebound row starts enabled again.
            holder.btnJoinPrayer.isEnabled = true
            holder.btnLeaveQueue.isEnabled = true
            // If joinedEntryIds contains entry.id, show Leave; else show Join
            val alreadyJoined = joinedEntryIds.contains(entry.id) ||
                (uid.isNotEmpty() && joinedEntryIds.contains(entry.id))
            if (alreadyJoined) {
                holder.btnJoinPrayer.visibility  = View.GONE
                holder.btnLeaveQueue.visibility  = View.VISIBLE
                holder.btnLeaveQueue.setOnClickListener {
                    // Disabling before the callback stops a second tap from calling onLeave again
                    // before the list is rebound.
                    it.isEnabled = false
                    onLeave(stored)
                }
            } else {
                holder.btnJoinPrayer.visibility  = View.VISIBLE
                holder.btnLeaveQueue.visibility  = View.GONE
                holder.btnJoinPrayer.setOnClickListener {
                    // Same guard as Leave: one tap reaches onJoin until a rebind enables the
                    // button again.
                    it.isEnabled = false
                    onJoin(stored)
                }
            }
        } else {
            holder.layoutJoinSection.visibility = View.GONE
        }

        // Dim card if done
        holder.itemView.alpha = if (entry.status == "done") 0.55f else 1f
    }

    /**
     * Reads the live list, so after removeEntry the count already excludes the removed entry when
     * notifyItemRemoved runs.
     */
    override fun getItemCount() = entries.size

    /** Drops a deleted entry at once; the sheet hands its own mutable list, so both lose it. */
    fun removeEntry(entry: PrayerQueue) {
        // Matching is by id rather than equality, so an entry copy with the same id still finds
        // its row; with duplicate ids only the first one is removed.
        val index = entries.indexOfFirst { it.id == entry.id }
        if (index < 0) return
        (entries as MutableList<PrayerQueue>).removeAt(index)
        // Uses the index from before removal, so RecyclerView shifts the later rows up by one and
        // animates only this row.
        notifyItemRemoved(index)
    }
}
