package com.example.toa

import android.content.Context
import android.view.View
import android.widget.Button
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class KhutbahTimePickClickListener(
    private val context: Context,
    private val selectedKhutbahTime: Ref.LongRef,
    private val selectedCalendar: Ref.ObjectRef<Calendar>,
    private val khutbahLeadMinutes: Int,
    private val button: Button,
    private val format: SimpleDateFormat
) : View.OnClickListener {
    override fun onClick(view: View) {
        // khutbahLeadMinutes is forwarded unchanged; the picker opens that many minutes before the
        // start while no khutbah time is set.
        QueueBottomSheet.onKhutbahTimePickClick(
            context = context,
            selectedKhutbahTime = selectedKhutbahTime,
            selectedCalendar = selectedCalendar,
            khutbahLeadMinutes = khutbahLeadMinutes,
            button = button,
            format = format,
            view
        )
    }
}
