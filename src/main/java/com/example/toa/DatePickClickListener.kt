package com.example.toa

import android.content.Context
import android.view.View
import android.widget.Button
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class DatePickClickListener(
    private val context: Context,
    private val selectedDate: Ref.LongRef,
    private val selectedCalendar: Ref.ObjectRef<Calendar>,
    private val button: Button,
    private val format: SimpleDateFormat
) : View.OnClickListener {
    /**
     * Passes the Ref holders through so the chosen date lands in objects shared with other
     * listeners, not in a local copy.
     */
    override fun onClick(view: View) {
        QueueBottomSheet.onDatePickClick(
            context = context,
            selectedDate = selectedDate,
            selectedCalendar = selectedCalendar,
            button = button,
            format = format,
            view
        )
    }
}
