package com.example.toa

import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf

/** Runs what is posted to the main looper (Firebase stand-in callbacks, UI posts). */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** WorkManager keeps the first test's Application in a static; each Robolectric test has its own. */
fun resetWorkManager() {
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").run { isAccessible = true; set(null, null) }
    WorkManagerImpl.setDelegate(null)
}
