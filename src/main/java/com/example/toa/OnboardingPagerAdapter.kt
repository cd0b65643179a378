/*
 * Supplies the onboarding pages to the ViewPager2 in OnboardingActivity, building a new
 * OnboardingFragment with fixed texts for each position from 0 to 4. The activity takes its dot
 * count and last-page test from getItemCount. Adding a page therefore means raising the count and
 * adding a branch here together.
 */
package com.example.toa

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * OnboardingPagerAdapter
 * 
 * ViewPager2 adapter for onboarding screens.
 * Sequentially loads:
 * 1. Welcome - What is Toa?
 * 2. Location - Why we need geofencing
 * 3. Notifications - Important alerts and reminders
 * 4. Broadcast Audio - Control over when broadcasts play
 * 5. Audio Streaming - Real-time playback
 */
class OnboardingPagerAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {
    
    /**
     * Must equal the number of branches 0 to 4 in createFragment. A higher count would show the
     * blank page from the else branch.
     */
    override fun getItemCount(): Int = 5
    
    /**
     * FragmentStateAdapter calls this when it needs a page it does not hold, so each call returns
     * a new fragment and the adapter keeps no page state.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            // The branch order is the order the user swipes through; position 0 is the first page
            // shown.
            0 -> OnboardingFragment.newInstance(
                title = "🕌 Welcome to Toa",
                subtitle = "Automatic Prayer Room Broadcaster",
                description = "Get notified when adzan (call to prayer) starts at nearby prayer rooms. Stream live audio directly to your device.",
                icon = "📍"
            )
            
            1 -> OnboardingFragment.newInstance(
                title = "📍 Location Permission",
                subtitle = "Find Prayer Rooms Near You",
                description = "Toa uses your location (every 30 seconds in background) to detect when you enter a prayer room's geofence. Your location is never stored or shared.",
                icon = "🔐"
            )
            
            2 -> OnboardingFragment.newInstance(
                title = "🔔 Notifications",
                subtitle = "Stay Updated",
                description = "Enable notifications to receive instant alerts when:\n• Adzan starts\n• Iqomah (prayer time) arrives\n• Broadcasts are available nearby",
                icon = "🎵"
            )
            
            // The description's \n breaks and bullet characters are shown as written by the page's
            // TextView.
            3 -> OnboardingFragment.newInstance(
                title = "🔊 Broadcast Audio Control",
                subtitle = "Audio Plays Automatically",
                description = "⚠️ Important: Live broadcasts will play AUDIO immediately on your device unless:\n\n• Quiet Hours are enabled (Settings)\n• Do Not Disturb mode is ON\n• Your device is silent\n\nWe'll ask before playing the first broadcast. You can always customize in Settings.",
                icon = "⚠️"
            )
            
            4 -> OnboardingFragment.newInstance(
                title = "🎵 Audio Streaming",
                subtitle = "Real-Time Playback",
                description = "Enjoy low-latency WebRTC audio streaming of adzan and prayers. Audio quality adapts based on your network speed and preference.",
                icon = "🚀"
            )
            
            else -> OnboardingFragment.newInstance(
                title = "",
                subtitle = "",
                description = "",
                icon = ""
            )
        }
    }
}
