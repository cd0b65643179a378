package com.example.toa

import android.text.Editable
import android.text.TextWatcher
import android.webkit.WebView

/**
 * A [MapPickerRadiusWatcher] instance binds a [webView] and is attached to the radius
 * [EditText][android.widget.EditText].
 *
 * After every edit, the current text is parsed via [String.toDoubleOrNull]; if parsing
 * succeeds the value is posted to the WebView via [WebView.post] and forwarded to the
 * `setRadius` JavaScript function.
 *
 * The [beforeTextChanged] and [onTextChanged] overrides are intentionally left empty — only the
 * post-mutation text is relevant to this watcher.
 */
class MapPickerRadiusWatcher(private val webView: WebView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Empty or non-numeric text is ignored, so the map keeps the last valid radius.
        val r = s?.toString()?.toDoubleOrNull() ?: return
        // Example: "250" parses to 250.0 and sends "setRadius(250.0);".
        webView.post { webView.evaluateJavascript("setRadius($r);") {} }
    }
}
