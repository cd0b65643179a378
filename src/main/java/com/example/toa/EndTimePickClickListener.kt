package com.example.toa

import android.content.Context
import android.view.View
import android.widget.Button
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class EndTimePickClickListener(
    private val context: Context,
    private val selectedEndTime: Ref.LongRef,
    private val selectedCalendar: Ref.ObjectRef<Calendar>,
    private val button: Button,
    private val format: SimpleDateFormat
) : View.OnClickListener {
    /**
     * Passes the Ref holders through so the chosen end time lands in objects shared with other
     * listeners, not in a local copy.
     */
    override fun onClick(view: View) {
        QueueBottomSheet.onEndTimePickClick(
            context = context,
            selectedEndTime = selectedEndTime,
            selectedCalendar = selectedCalendar,
            button = button,
            format = format,
            view
        )
    }
}
