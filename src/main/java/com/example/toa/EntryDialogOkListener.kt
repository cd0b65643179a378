/*
 * Holds every input view of the entry dialog, the shared Ref holders and the edit context, and on
 * a dialog button click hands all of them, together with the dialog and button index, to
 * QueueBottomSheet.onEntryDialogConfirm. Nothing is read or checked here. The views and Refs are
 * kept as references, so the confirm handler sees the text and times present when the button is
 * pressed, not those present when the listener was built.
 */
package com.example.toa

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * When the Ref.LongRef and Ref.ObjectRef fields are the same holders given to the pick listeners,
 * such as EndTimePickClickListener, a time picked after this listener is built still reaches the
 * confirm step.
 */
class EntryDialogOkListener(
    private val spinnerType: Spinner,
    private val prayers: Array<String>,
    private val entryTypeKeys: Array<String>,
    private val spinnerPrayer: Spinner,
    private val etKhatib: EditText,
    private val etKhutbahTopic: EditText,
    private val etCustomLabel: EditText,
    private val etCustomInterval: EditText,
    private val selectedKhutbahTime: Ref.LongRef,
    private val selectedCalendar: Ref.ObjectRef<Calendar>,
    private val khutbahLeadMinutes: Int,
    private val selectedEndDate: Ref.LongRef,
    private val etImam: EditText,
    private val etSpeaker: EditText,
    private val etDuration: EditText,
    private val recurrenceKeys: Array<String>,
    private val spinnerRecurrence: Spinner,
    private val context: Context,
    private val etIqomahDelay: EditText,
    private val sheet: QueueBottomSheet,
    private val etTopic: EditText,
    private val existing: PrayerQueue?,
    private val etNotes: EditText,
    private val isEdit: Boolean,
    private val selectedEndTime: Ref.LongRef
) : DialogInterface.OnClickListener {
    /**
     * The button index is passed on unchanged, so onEntryDialogConfirm decides which button counts
     * as a confirm and how isEdit and existing are used.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        QueueBottomSheet.onEntryDialogConfirm(
            spinnerType = spinnerType,
            prayers = prayers,
            entryTypeKeys = entryTypeKeys,
            spinnerPrayer = spinnerPrayer,
            etKhatib = etKhatib,
            etKhutbahTopic = etKhutbahTopic,
            etCustomLabel = etCustomLabel,
            etCustomInterval = etCustomInterval,
            selectedKhutbahTime = selectedKhutbahTime,
            selectedCalendar = selectedCalendar,
            khutbahLeadMinutes = khutbahLeadMinutes,
            selectedEndDate = selectedEndDate,
            etImam = etImam,
            etSpeaker = etSpeaker,
            etDuration = etDuration,
            recurrenceKeys = recurrenceKeys,
            spinnerRecurrence = spinnerRecurrence,
            context = context,
            etIqomahDelay = etIqomahDelay,
            sheet = sheet,
            etTopic = etTopic,
            existing = existing,
            etNotes = etNotes,
            isEdit = isEdit,
            selectedEndTime = selectedEndTime,
            dialog = dialog,
            which = which
        )
    }
}
