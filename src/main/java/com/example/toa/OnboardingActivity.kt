/*
 * Runs the first-launch walkthrough: it sets the night mode from a stored preference, shows the
 * pager pages with one dot per page, and switches between Next/Skip and Done as the user swipes.
 * The adapter's itemCount drives the dots, the Next limit and the last-page test. Skip or Done
 * stores a flag in the "toa_settings" preferences and opens MainTabActivity. hasShownOnboarding
 * reads that same file and key, so both places must stay equal.
 */
package com.example.toa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

/**
 * OnboardingActivity
 * 
 * Displays helpful information about:
 * - Location permissions and why they are needed
 * - Prayer detection and broadcast system
 * - Audio controls and quiet hours
 * 
 * Uses ViewPager2 with fragments for swipeable onboarding screens.
 */
class OnboardingActivity : AppCompatActivity() {
    
    companion object {
        const val PREF_ONBOARDING_SHOWN = "pref_onboarding_shown"
        
        /**
         * Returns false until finishOnboarding has run once, because the flag defaults to false
         * and only that method sets it.
         */
        fun hasShownOnboarding(context: Context): Boolean {
            val prefs = context.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
            return prefs.getBoolean(PREF_ONBOARDING_SHOWN, false)
        }
    }
    
    private lateinit var viewPager: ViewPager2
    private lateinit var btnNext: Button
    private lateinit var btnSkip: Button
    private lateinit var btnDone: Button
    private lateinit var dotsContainer: LinearLayout
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Apply dark mode
        val darkModePreference = SettingsFragment.getDarkModePreference(this)
        // Only "light" and "dark" force a mode; any other value follows the system. The mode is
        // set before setContentView inflates the layout.
        when (darkModePreference) {
            "light" -> androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
            )
            "dark" -> androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
            )
            else -> androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            )
        }
        
        setContentView(R.layout.activity_onboarding)
        
        viewPager = findViewById(R.id.viewPager)
        btnNext = findViewById(R.id.btnNext)
        btnSkip = findViewById(R.id.btnSkip)
        btnDone = findViewById(R.id.btnDone)
        dotsContainer = findViewById(R.id.dotsContainer)
        
        // Setup ViewPager adapter
        val adapter = OnboardingPagerAdapter(this)
        viewPager.adapter = adapter
        
        // Setup dots
        setupDots(adapter.itemCount)
        
        // Page change listener
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Each page change recolours the dots and switches the buttons. Both use the adapter's
            // count, so with 5 pages position 4 is the last.
            override fun onPageSelected(position: Int) {
                updateDots(position)
                updateButtonVisibility(position, adapter.itemCount)
            }
        })
        
        // Button click listeners
        btnNext.setOnClickListener {
            // With 5 pages on position 4, the test 4 < 4 fails and the tap does nothing.
            if (viewPager.currentItem < adapter.itemCount - 1) {
                viewPager.currentItem = viewPager.currentItem + 1
            }
        }
        
        // Skip ends the same way as Done, so skipping also marks onboarding as shown.
        btnSkip.setOnClickListener {
            finishOnboarding()
        }
        
        btnDone.setOnClickListener {
            finishOnboarding()
        }
    }
    
    /**
     * Adds one 12x12 view per page with an 8-pixel margin on each side. Dot 0 starts as #1f7f4d
     * and the rest as #CCCCCC, matching the first page. The child order equals page order, and
     * updateDots depends on that.
     */
    private fun setupDots(count: Int) {
        val dotDrawable = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#1f7f4d")),
                android.graphics.drawable.ShapeDrawable(android.graphics.drawable.shapes.OvalShape()).apply {
                    intrinsicWidth = 12
                    intrinsicHeight = 12
                    paint.color = android.graphics.Color.parseColor("#1f7f4d")
                },
                null
            )
        } else {
            android.graphics.drawable.ShapeDrawable(android.graphics.drawable.shapes.OvalShape()).apply {
                intrinsicWidth = 12
                intrinsicHeight = 12
                paint.color = android.graphics.Color.parseColor("#1f7f4d")
            }
        }
        
        for (i in 0 until count) {
            val dot = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(12, 12).apply {
                    setMargins(8, 0, 8, 0)
                }
                background = android.graphics.drawable.ShapeDrawable(android.graphics.drawable.shapes.OvalShape()).apply {
                    intrinsicWidth = 12
                    intrinsicHeight = 12
                    paint.color = if (i == 0) android.graphics.Color.parseColor("#1f7f4d") else android.graphics.Color.parseColor("#CCCCCC")
                }
            }
            dotsContainer.addView(dot)
        }
    }
    
    /**
     * Gives every dot a new oval drawable; only the dot whose index equals position gets #1f7f4d.
     * For position 2 of 5, the third dot is highlighted and the other four turn #CCCCCC.
     */
    private fun updateDots(position: Int) {
        for (i in 0 until dotsContainer.childCount) {
            val dot = dotsContainer.getChildAt(i)
            dot.background = android.graphics.drawable.ShapeDrawable(android.graphics.drawable.shapes.OvalShape()).apply {
                intrinsicWidth = 12
                intrinsicHeight = 12
                paint.color = if (i == position) {
                    android.graphics.Color.parseColor("#1f7f4d")
                } else {
                    android.graphics.Color.parseColor("#CCCCCC")
                }
            }
        }
    }
    
    /**
     * With totalCount 5, only position 4 hides Next and Skip and shows Done; every other position
     * does the reverse.
     */
    private fun updateButtonVisibility(position: Int, totalCount: Int) {
        val isLastPage = position == totalCount - 1
        
        btnNext.visibility = if (isLastPage) View.GONE else View.VISIBLE
        btnSkip.visibility = if (isLastPage) View.GONE else View.VISIBLE
        btnDone.visibility = if (isLastPage) View.VISIBLE else View.GONE
    }
    
    private fun finishOnboarding() {
        // Mark onboarding as shown
        val prefs = getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
        // apply() writes the flag in the background, so leaving does not wait on disk.
        prefs.edit().putBoolean(PREF_ONBOARDING_SHOWN, true).apply()
        
        // Go to main activity
        val intent = Intent(this, MainTabActivity::class.java)
        startActivity(intent)
        // Finishing removes the walkthrough from the back stack, so Back from the main screen does
        // not return here.
        finish()
    }
}
