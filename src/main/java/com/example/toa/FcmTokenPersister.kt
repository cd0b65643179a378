package com.example.toa

import android.util.Log

/**
 * Success handler for the FCM token request: logs and hands the obtained
 * token to ToaMessagingService.persistToken.
 */
internal object FcmTokenPersister : (String) -> Unit {
    /**
     * Stateless object, so one instance can serve every token request.
     */
    override fun invoke(token: String) {
        Log.d("MainTabActivity", "FCM token obtained, persisting...")
        ToaMessagingService.persistToken(token)
    }
}
