package com.example.toa

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.firebase.database.DatabaseReference
import java.util.Locale

class RoomsFragment : Fragment() {

    // GPS
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * This request code is passed with the location permission request.
     */
    private val LOCATION_PERMISSION_REQUEST: Int

    // Firebase
    val database: DatabaseReference

    /**
     * The order of checks matters. An empty value, then an '@', then any non-alphanumeric
     * character each get a specific hint before the generic one. isLetterOrDigit also accepts
     * non-ASCII letters and digits.
     */
    internal fun uidRejectReason(uid: String): String = when {
        uid.isEmpty() -> "No UID provided — ask the user to tap “Copy My UID” and paste it here"
        uid.contains('@') -> "That looks like an email address. Toa needs the Firebase UID — ask them to tap “Copy My UID”"
        !uid.all { it.isLetterOrDigit() } -> "A UID contains only letters and digits — that value has other characters in it"
        else -> "That doesn't look like a Firebase UID (expected about 28 letters and digits)"
    }

    /**
     * The "make X an admin of THIS room" QR flow. Only a person's Toa account
     * QR is accepted here; a room QR gets a clear "no".
     */
    private fun onAdminQrScanned(room: PrayerRoom, contents: String?) {
        // A detached fragment or null contents ends the flow with no message.
        val ctx = context ?: return
        if (contents == null) return
        // The room-link check runs before parseAccount, so a room QR gets this specific message
        // instead of the generic "isn't a Toa account QR".
        if (QrCodes.isRoomLink(contents)) {
            Toast.makeText(ctx, "That's a room's QR. On the other device open Settings → Show my account QR, and scan that.", Toast.LENGTH_LONG).show()
            return
        }
        val account = QrCodes.parseAccount(contents)
        if (account == null) {
            Toast.makeText(ctx, "That isn't a Toa account QR", Toast.LENGTH_LONG).show()
            return
        }
        // An existing admin is not written again. A blank name falls back to the short UID.
        if (room.isAdminUid(account.uid)) {
            Toast.makeText(ctx, "${account.name.ifBlank { shortUid(account.uid) }} is already an admin here", Toast.LENGTH_SHORT).show()
            return
        }
        val who = if (account.name.isNotBlank()) "${account.name}\n(${shortUid(account.uid)})" else shortUid(account.uid)
        AlertDialog.Builder(ctx)
            .setTitle("Make an admin of ${room.name}?")
            .setMessage("$who\n\nThey'll be able to manage the queue and announcements and broadcast. They won't be able to delete the room or change its admins.")
            .setPositiveButton("Make admin") { _, _ ->
                database.child("prayerRooms/${room.id}/admins/${account.uid}")
                    .setValue(true)
                    .addOnSuccessListener(onAdminAddedListener(this, ctx))
                    .addOnFailureListener { e ->
                        if (isAdded) Toast.makeText(ctx, "Failed to add admin: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showManageAdminsDialog(room: PrayerRoom) {
        val ctx = requireContext()
        database.child("prayerRooms/${room.id}/admins").get()
            .addOnSuccessListener(manageAdminsResult(ctx, room, this))
    }

    /** Short admin label: first 6 and last 4 characters, e.g. "abc123...wxyz". */
    private fun shortUidDisplay(uid: String): String =
        if (uid.length <= 12) uid else uid.take(6) + "..." + uid.takeLast(4)

    /**
     * Reads the trimmed text of the first clipboard item.
     * Returns "" if the clipboard has nothing readable.
     */
    private fun readUidFromClipboard(ctx: Context): String {
        // A missing clipboard service is treated the same as an empty clipboard.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
        // Only the first clip item is read. coerceToText turns URI or intent items into text.
        return cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString()?.trim().orEmpty()
    }

    private fun showPolicyDialog(room: PrayerRoom) {
        val options = arrayOf(
            "🔒 Admin only — only you can broadcast",
            "📡 Open (proximity) — anyone within custom range can broadcast"
        )

        // Any policy value other than "proximity" preselects admin-only.
        val currentIdx = if (room.broadcastPolicy == "proximity") 1 else 0

        AlertDialog.Builder(requireContext())
            .setTitle("Broadcast Policy")
            .setSingleChoiceItems(options, currentIdx) { d, which ->
                if (which == 1) {
                    // Proximity — ask for radius (meters)
                    showRadiusInputDialog(room)
                } else {
                    // Admin only
                    database.child("prayerRooms/${room.id}/broadcastPolicy")
                        .setValue("admin_only")
                        .addOnSuccessListener(policyResult(this))
                }
                // The dialog closes after either choice. The proximity branch opens the radius
                // dialog separately.
                d.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showRadiusInputDialog(room: PrayerRoom) {
        val input = EditText(requireContext())
        input.hint = "Start radius in meters (e.g., 10, 50, 500)"
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        input.setText(room.broadcastStartRadius.toString())
        input.minimumHeight = 48
        input.setPadding(10, 10, 10, 10)
        input.gravity = android.view.Gravity.CENTER_VERTICAL
        input.textSize = 16f
        input.setBackgroundResource(R.drawable.edit_text_border)
        
        val container = FrameLayout(requireContext())
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER
        )
        params.setMargins(64, 64, 64, 64)
        container.addView(input, params)

        AlertDialog.Builder(requireContext())
            .setTitle("📡 Set Start Radius")
            .setMessage("Users within this distance can start a broadcast")
            .setView(container)
            .setPositiveButton("✅ Set") { _, _ ->
                val radiusStr = input.text.toString().trim()
                // Empty, non-numeric or too-large input (e.g. "99999999999") falls back to the
                // current start radius.
                val radius = radiusStr.toIntOrNull() ?: room.broadcastStartRadius
                
                // Only blank input gets this toast. Other unparsable text falls back to the
                // current value without notice.
                if (radiusStr.isEmpty()) {
                    Toast.makeText(requireContext(), "Using default: ${room.broadcastStartRadius}m", Toast.LENGTH_SHORT).show()
                }

                // Policy and radius go in one updateChildren call, so both change together.
                // Cancelling this dialog leaves the policy unchanged, because picking "proximity"
                // writes nothing by itself.
                database.child("prayerRooms/${room.id}").updateChildren(
                    mapOf(
                        "broadcastPolicy" to "proximity",
                        "broadcastStartRadius" to radius
                    )
                ).addOnSuccessListener(startRadiusResult(this, radius))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showEditDialog(room: PrayerRoom) {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_register_room, null)

        val etRoomName        = dialogView.findViewById<EditText>(R.id.etRoomName)
        val etAddress         = dialogView.findViewById<EditText>(R.id.etAddress)
        val etLat             = dialogView.findViewById<EditText>(R.id.etLat)
        val etLng             = dialogView.findViewById<EditText>(R.id.etLng)
        val etRadius          = dialogView.findViewById<EditText>(R.id.etRadius)
        val etQueueRadius     = dialogView.findViewById<EditText>(R.id.etQueueRadius)
        val etStartRadius     = dialogView.findViewById<EditText>(R.id.etStartRadius)

        etRoomName.setText(room.name)
        etAddress.setText(room.address)
        etLat.setText("%.6f".format(Locale.US, room.latitude))
        etLng.setText("%.6f".format(Locale.US, room.longitude))
        etRadius.setText(room.broadcastRadius.toString())
        // A queue radius of zero or less is shown blank, so saving without touching it writes the
        // broadcast radius instead.
        etQueueRadius.setText(if (room.queueRadius > 0) room.queueRadius.toString() else "")
        etStartRadius.setText(room.broadcastStartRadius.toString())
        
        // Wire up Map Picker in edit dialog
        dialogView.findViewById<View>(R.id.btnUseCurrentLocation)?.visibility = View.VISIBLE
        // findViewById may return null if the layout lacks the button. In that case no listener is
        // set.
        dialogView.findViewById<Button>(R.id.btnPickFromMap)?.visibility = View.VISIBLE
        dialogView.findViewById<Button>(R.id.btnPickFromMap)?.setOnClickListener {
            showMapPickerDialog(etLat, etLng, etRadius)
        }

        AlertDialog.Builder(requireContext())
            .setTitle("Edit Room")
            .setView(dialogView)
            .setPositiveButton("Save") { _, _ ->
                val newName        = etRoomName.text.toString().trim()
                val newAddress     = etAddress.text.toString().trim()
                // Unparsable coordinates keep the stored values. No range check is applied.
                val newLat         = etLat.text.toString().toDoubleOrNull() ?: room.latitude
                val newLng         = etLng.text.toString().toDoubleOrNull() ?: room.longitude
                val newRadius      = etRadius.text.toString().toIntOrNull() ?: room.broadcastRadius
                // A blank or unparsable queue radius falls back to the new broadcast radius, not
                // the stored queue radius. With radius 50 and a blank field, queueRadius is saved
                // as 50.
                val newQueue       = etQueueRadius.text.toString().toIntOrNull() ?: newRadius
                val newStart       = etStartRadius.text.toString().toIntOrNull() ?: room.broadcastStartRadius

                // Returning here still closes the dialog, since AlertDialog buttons dismiss on
                // click. The typed values are lost.
                if (newName.isEmpty()) {
                    Toast.makeText(requireContext(), "Name cannot be empty", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                database.child("prayerRooms/${room.id}").updateChildren(
                    mapOf(
                        "name"                 to newName,
                        "address"              to newAddress,
                        "latitude"             to newLat,
                        "longitude"            to newLng,
                        "broadcastRadius"      to newRadius,
                        "queueRadius"          to newQueue,
                        "broadcastStartRadius" to newStart
                    )
                ).addOnSuccessListener(editSaveResult(this))
                 .addOnFailureListener { e ->
                     Toast.makeText(requireContext(), "Save failed: ${e.message}", Toast.LENGTH_SHORT).show()
                 }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Map Picker (WebView) ──

    private fun showMapPickerDialog(
        etLat: EditText,
        etLng: EditText,
        etRadius: EditText? = null
    ) {
        // The map takes 65% of the screen height, e.g. 2000 px gives 1300 px.
        val dialogHeight = (resources.displayMetrics.heightPixels * 0.65).toInt()

        val webView = WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setAllowFileAccess(true)
            settings.setAllowFileAccessFromFileURLs(false)
            settings.setAllowUniversalAccessFromFileURLs(false)
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            webChromeClient = mapWebChromeClient()
            webViewClient = mapWebViewClient(etLat, etLng, this@RoomsFragment, etRadius)
        }

        // Both methods are called on a WebView background thread, not the UI thread. The page
        // reaches them as window.Android.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun setCoords(lat: Double, lng: Double) {
                // EditText updates must run on the UI thread. If the activity is gone, the
                // coordinates are dropped.
                activity?.runOnUiThread {
                    etLat.setText("%.6f".format(Locale.US, lat))
                    etLng.setText("%.6f".format(Locale.US, lng))
                }
            }

            @JavascriptInterface
            fun requestLocation() {
                if (ActivityCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    fusedLocationClient.lastLocation.addOnSuccessListener(mapLocationResult(webView, this@RoomsFragment))
                } else {
                    // The page gets no reply on this path. After a grant, the page has to call
                    // requestLocation again.
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
                }
            }
        }, "Android")

        // The interface is added before loading, so it exists from the page's first load.
        webView.loadUrl("file:///android_asset/map.html")

        // Radius edits are passed on to the map page
        etRadius?.addTextChangedListener(mapTextWatcher(webView))

        val container = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight)
            webView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            addView(webView)
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("📍 Tap map to pick location")
            .setView(container)
            .setPositiveButton("✅ Confirm") { _, _ -> webView.destroy() }
            .setNegativeButton("Cancel") { _, _ -> webView.destroy() }
            .create()

        // The listener is attached before show(), so it runs on the dialog's first display.
        dialog.setOnShowListener(onMapPickerShown(dialog, dialogHeight, container))
        dialog.show()
    }
}
