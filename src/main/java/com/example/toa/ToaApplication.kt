package com.example.toa

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import java.util.concurrent.Executors

/**
 * The app's Application: starts AppLogger before any screen calls AppLogger.get(), and gives
 * WorkManager its configuration (no start-up provider initialises it).
 */
class ToaApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        AppLogger.init(this)
        // FirebaseInitProvider does this on a phone; initializeApp is a no-op when it already ran.
        FirebaseApp.initializeApp(this)
        // Notices posted before any channel update (the muted room's silent one) need their channels.
        NotificationHelper.createChannels(this)
    }

    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder()
            .setDefaultProcessName(packageName) // work 2.8: without it no work runs in this process
            .setTaskExecutor(Executors.newSingleThreadExecutor()) // Room refuses main-thread access
            .build()
}
