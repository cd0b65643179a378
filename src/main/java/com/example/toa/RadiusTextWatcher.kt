/*
 * Updates the map page's radius after each edit of the field.
 */
package com.example.toa

import android.text.Editable
import android.text.TextWatcher
import android.webkit.WebView

/** Accepts the internal WebView and updates radius dynamically */
class RadiusTextWatcher(private val webView: WebView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Unparsable text such as an empty field sends nothing, so the map keeps its last radius;
        // unlike the page-load path, zero and negative values are sent.
        val r = s?.toString()?.toDoubleOrNull()
        if (r != null) {
            webView.post { webView.evaluateJavascript("setRadius($r);") {} }
        }
    }
}
