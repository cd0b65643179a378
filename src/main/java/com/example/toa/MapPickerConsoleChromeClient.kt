/*
 * Sends each JavaScript console message from the map page to the debug log as message, source and
 * line, then keeps the default handling.
 */
package com.example.toa

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class MapPickerConsoleChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d(
                "MapPickerJS",
                "${consoleMessage?.message()} -- ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()}"
        )
        return super.onConsoleMessage(consoleMessage)
    }
}
