package com.example.toa

import android.content.Context
import android.view.View
import android.widget.Button
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class TimePickClickListener(
    private val context: Context,
    private val selectedDate: Ref.LongRef,
    private val selectedCalendar: Ref.ObjectRef<Calendar>,
    private val mode: Int,
    private val button: Button,
    private val format: SimpleDateFormat
) : View.OnClickListener {
    override fun onClick(view: View) {
        // mode is forwarded unchanged, so one listener class can serve several time buttons that
        // share the same holders.
        QueueBottomSheet.onTimePickClick(
            context = context,
            selectedDate = selectedDate,
            selectedCalendar = selectedCalendar,
            mode = mode,
            button = button,
            format = format,
            view
        )
    }
}
