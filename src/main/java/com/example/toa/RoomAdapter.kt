/*
 * Binds a list of prayer rooms to RecyclerView rows, turning each room's state into labels, colors
 * and button availability, and sends taps back through the constructor callbacks.
 * onCreateViewHolder inflates item_room, and ViewHolder looks up the row's child views once.
 * onBindViewHolder then combines the room at that position with the current user id, the favorite
 * ids and the join-request statuses. Row status follows a fixed precedence: suspended, then live,
 * then announcement, then idle.
 */
package com.example.toa

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Lists prayer rooms. Outsiders of gated rooms see "Request to join" instead of Listen.
 */
class RoomAdapter(
    private val rooms: List<PrayerRoom>,
    private val currentUserId: String,
    private val favoriteIds: Set<String>,
    private val onListen: (PrayerRoom) -> Unit,
    private val onManage: (PrayerRoom) -> Unit,
    private val onQueue: (PrayerRoom) -> Unit,
    private val onFavorite: (PrayerRoom, Boolean) -> Unit,
    private val joinRequestStatus: Map<String, String> = emptyMap(),
    private val onRequestJoin: (PrayerRoom) -> Unit = { }
) : RecyclerView.Adapter<RoomAdapter.ViewHolder>() {

    // Each view is looked up once per inflated row, so binding on scroll reuses these references;
    // every id must exist in item_room or constructing the holder fails.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val liveIndicator: View = view.findViewById(R.id.liveIndicator)
        val tvRoomName: TextView = view.findViewById(R.id.tvRoomName)
        val tvRoomAddress: TextView = view.findViewById(R.id.tvRoomAddress)
        val tvBroadcastInfo: TextView = view.findViewById(R.id.tvBroadcastInfo)
        val tvDistance: TextView = view.findViewById(R.id.tvDistance)
        val tvRadius: TextView = view.findViewById(R.id.tvRadius)
        val tvAnnouncement: TextView = view.findViewById(R.id.tvAnnouncement)
        val tvSuspensionReason: TextView = view.findViewById(R.id.tvSuspensionReason)
        val btnListen: Button = view.findViewById(R.id.btnListen)
        val btnManage: Button = view.findViewById(R.id.btnManage)
        val btnQueue: Button = view.findViewById(R.id.btnQueue)
        val btnFavorite: Button = view.findViewById(R.id.btnFavorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // layout params.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_room, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val room = rooms[position]
        holder.tvRoomName.text = room.name
        // Only an empty address falls back; a whitespace-only address is shown as is.
        holder.tvRoomAddress.text = room.address.ifEmpty { "No address" }

        // Unknown policy strings are shown raw, so a policy "zone" appears as "zone".
        val polLabel = when (room.broadcastPolicy) {
            "admin_only" -> "Admin"
            "proximity" -> "Open"
            "public" -> "Public"
            else -> room.broadcastPolicy
        }
        val accessBadge = when (room.access) {
            "private" -> " · 🙈 Private"
            "members" -> " · 🔒 Members"
            else -> ""
        }
        // Example: radius 200, start 50, policy "proximity", access "members" gives "📡 200m (start
        // 50m) · Open · 🔒 Members".
        holder.tvRadius.text =
            "📡 ${room.broadcastRadius}m (start ${room.broadcastStartRadius}m) · $polLabel$accessBadge"

        val gated = room.isGated
        // Membership is checked only for gated rooms; everyone counts as an insider of an ungated
        // room.
        val outsider = gated && !room.isMemberUid(currentUserId)

        val disabled = room.isCurrentlyDisabled
        val announcement = room.activeAnnouncement()

        // Branches are tried in order, so a suspended room that is also active shows "Suspended",
        // and the announcement badge appears only for idle rooms, though the announcement text
        // below is shown in every case.
        when {
            disabled -> {
                // The ARGB literals exceed Int range as Long values, hence toInt() before passing
                // them as colors.
                holder.liveIndicator.setBackgroundColor(0xFFB71C1C.toInt())
                holder.tvBroadcastInfo.visibility = View.VISIBLE
                holder.tvBroadcastInfo.text = "🚫 Suspended"
            }
            room.isActive -> {
                holder.liveIndicator.setBackgroundColor(0xFFE53935.toInt())
                holder.tvBroadcastInfo.visibility = View.VISIBLE
                holder.tvBroadcastInfo.text = "🔴 LIVE"
            }
            announcement != null -> {
                holder.liveIndicator.setBackgroundColor(0xFFFFB300.toInt())
                holder.tvBroadcastInfo.visibility = View.VISIBLE
                holder.tvBroadcastInfo.text = "📢 Announcement"
            }
            else -> {
                holder.liveIndicator.setBackgroundColor(0xFFCCCCCC.toInt())
                holder.tvBroadcastInfo.visibility = View.GONE
            }
        }

        // Float.MAX_VALUE marks an unknown distance. Example: 850.4 gives "850m away", and 1530
        // gives "1.5km away"; 999.6 is below 1000 yet rounds to "1000m away".
        holder.tvDistance.text = when {
            room.distanceMeters == Float.MAX_VALUE -> "📍 — m away"
            room.distanceMeters < 1000f -> "📍 %.0fm away".format(room.distanceMeters)
            else -> "📍 %.1fkm away".format(room.distanceMeters / 1000f)
        }

        val isMyBroadcast = BroadcastFragment.activeBroadcastRoomId == room.id

        // Listen state
        // Outsiders of gated rooms see "Request to join" (still tappable).
        val canListenLive = room.isActive && !disabled && !isMyBroadcast && !outsider
        // Outsiders keep the button enabled even when the room is suspended or idle, so a join
        // request is always reachable.
        val canListen = outsider || canListenLive
        holder.btnListen.isEnabled = canListen
        holder.btnListen.alpha = when {
            outsider -> 1f   // outsiders can always tap (request to join)
            canListenLive -> 1f
            else -> 0.4f
        }
        // The outsider case comes first, so an outsider sees the request text even on a suspended
        // room; an unknown or absent status reads "Request to join".
        holder.btnListen.text = when {
            outsider -> {
                val status = joinRequestStatus[room.id]
                when (status) {
                    "pending" -> "⏳ Request sent"
                    "declined" -> "🔒 Declined · ask again"
                    else -> "🔒 Request to join"
                }
            }
            disabled -> "Suspended"
            isMyBroadcast -> "🔴 Broadcasting"
            room.isActive -> "▶ Listen"
            else -> "No Broadcast"
        }
        // Listeners are reassigned on every bind because holders are recycled. A tap that matches
        // neither case does nothing.
        holder.btnListen.setOnClickListener {
            if (outsider) onRequestJoin(room)
            else if (canListenLive) onListen(room)
        }

        // Manage — admins only
        val isAdmin = currentUserId.isNotEmpty() && room.isAdminUid(currentUserId)
        holder.btnManage.visibility = if (isAdmin) View.VISIBLE else View.GONE
        holder.btnManage.setOnClickListener { onManage(room) }

        // Queue — suppressed for outsiders and suspended rooms
        val canQueue = !disabled && !outsider
        holder.btnQueue.isEnabled = canQueue
        holder.btnQueue.alpha = if (canQueue) 1f else 0.4f
        holder.btnQueue.setOnClickListener { if (holder.btnQueue.isEnabled) onQueue(room) }

        val isFav = favoriteIds.contains(room.id)
        holder.btnFavorite.text = if (isFav) "★" else "☆"
        holder.btnFavorite.setTextColor(
            if (isFav) android.graphics.Color.parseColor("#FFC107") else android.graphics.Color.LTGRAY
        )
        // The callback receives the desired new state, captured at bind time, so the star only
        // flips after the adapter is rebound with updated favoriteIds.
        holder.btnFavorite.setOnClickListener { onFavorite(room, !isFav) }

        // Both branches set visibility because a recycled row may still show the previous room's
        // suspension or announcement.
        if (disabled) {
            val reason = if (room.disabledReason.isNotBlank()) "🚫 ${room.disabledReason}" else "🚫 Room suspended"
            holder.tvSuspensionReason.text = reason
            holder.tvSuspensionReason.visibility = View.VISIBLE
        } else {
            holder.tvSuspensionReason.visibility = View.GONE
        }

        if (announcement != null) {
            holder.tvAnnouncement.text = "📢 $announcement"
            holder.tvAnnouncement.visibility = View.VISIBLE
        } else {
            holder.tvAnnouncement.visibility = View.GONE
        }
    }

    // Reads the size of the rooms list given to the constructor.
    override fun getItemCount() = rooms.size
}
