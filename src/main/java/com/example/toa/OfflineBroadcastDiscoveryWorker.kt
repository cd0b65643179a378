package com.example.toa

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic discovery of live broadcasts in range while the app is closed. The discovery is
 * BroadcastCheckWorker's check (autoplay or announce, with dedup, mute and quiet hours); this
 * worker runs it on its own schedule.
 */
class OfflineBroadcastDiscoveryWorker(context: Context, private val params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "OfflineDiscoveryWorker"
        private const val WORK_NAME = "periodic_offline_broadcast_discovery"

        fun schedulePeriodicDiscovery(context: Context) {
            val request = PeriodicWorkRequestBuilder<OfflineBroadcastDiscoveryWorker>(15, TimeUnit.MINUTES).build()
            // KEEP: each app start calls this, and must not restart the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
            Log.d(TAG, "scheduled periodic offline broadcast discovery")
        }
    }

    // The check reads nothing of its worker but the application context.
    override suspend fun doWork(): Result = BroadcastCheckWorker(applicationContext, params).doWork()
}
