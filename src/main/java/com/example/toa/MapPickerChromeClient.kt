package com.example.toa

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Custom [WebChromeClient] that forwards JavaScript console messages to logcat.
 *
 * [onConsoleMessage] writes the message text, source id, and line number of the
 * [ConsoleMessage] under the `MapPickerJS` log tag at debug level, then defers to
 * the default handling.
 */
class MapPickerChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // A null message logs the text "null" for each field instead of failing.
        Log.d("MapPickerJS", "${consoleMessage?.message()} -- ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()}")
        // The base implementation returns false, so the default console handling still runs.
        return super.onConsoleMessage(consoleMessage)
    }
}
