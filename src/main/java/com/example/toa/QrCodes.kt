package com.example.toa

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Helpers for QR payloads. Two kinds:
 *  - user accounts:  toa://uid/<uid>?name=<display name>   (deep link, not https)
 *  - rooms:          RoomsFragment.ROOM_LINK_BASE + <roomId>, the link MainTabActivity opens
 *
 * QR bitmaps are rendered with ZXing's QRCodeWriter.
 */
object QrCodes {
    private const val ACCOUNT_PREFIX = "toa://uid/"

    /**
     * A blank name drops the query entirely. Uri.encode escapes spaces and "&", so "A B" becomes
     * ?name=A%20B.
     */
    fun accountPayload(uid: String, name: String): String =
        ACCOUNT_PREFIX + uid + if (name.isNotBlank()) "?name=" + Uri.encode(name) else ""

    /** A uid, optionally with display name. `name` is "" when the QR carried none. */
    data class Account(val uid: String, val name: String)

    /**
     * Extracts an account from a scanned QR string — accepts the toa://uid/ deep link, and
     * also a raw uid (20–40 alphanumeric chars).
     */
    fun parseAccount(raw: String?): Account? {
        val s = raw?.trim().orEmpty()
        return when {
            s.startsWith(ACCOUNT_PREFIX) -> {
                val uri = Uri.parse(s)
                // Uri.parse treats "uid" as the authority, so the first path segment is the uid
                // itself.
                val uid = uri.pathSegments.firstOrNull()?.trim().orEmpty()
                if (uid.looksLikeUid()) Account(uid, uri.getQueryParameter("name").orEmpty()) else null
            }
            // A bare uid with no prefix is accepted too, and it gets an empty name.
            s.looksLikeUid() -> Account(s, "")
            else -> null
        }
    }

    /**
     * isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    private fun String.looksLikeUid() = length in 20..40 && all { it.isLetterOrDigit() }

    /** A scanned string that is one of our room links. */
    fun isRoomLink(raw: String?): Boolean =
        raw != null && raw.trim().startsWith(RoomsFragment.ROOM_LINK_BASE)

    /** Render [text] into a square QR bitmap. */
    fun bitmap(text: String, size: Int = 512): Bitmap {
        // MARGIN 1 keeps the quiet zone to one module, so more of the bitmap holds the code.
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1)
        )
        // Row-major with stride size, matching the setPixels call below. The matrix is indexed [x,
        // y].
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val offset = y * size
            for (x in 0 until size) {
                pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        // RGB_565 is enough because only opaque black and white are written.
        return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }
}
