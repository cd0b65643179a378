package com.example.toa

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

/**
 * Accessibility Helper for Tower of Alarm
 * Enhances UX for users with disabilities:
 * - Screen reader support with proper content descriptions
 * - High contrast colors
 * - Font scaling support
 */
object AccessibilityHelper {

    /**
     * Set comprehensive content description for screen readers
     */
    fun setContentDescription(view: View, description: String) {
        // The text replaces whatever content description the view had and is read as given, with
        // no prefix added.
        view.contentDescription = description
    }

    /**
     * Set content description for a view with label and purpose
     * Example: "Alarm label: Morning alarm"
     */
    fun setViewAccessibility(view: View, label: String, description: String) {
        // Joined as "label: description", so neither part should end or start with a colon.
        view.contentDescription = "$label: $description"
    }

    /**
     * Set content description for switches/toggles
     * Example: "Morning alarm: enabled"
     */
    fun setSwitchAccessibility(switch: SwitchCompat, label: String) {
        val state = if (switch.isChecked) "enabled" else "disabled"
        // The state is read once, at call time. Call this again after each toggle, or the screen
        // reader will announce the old state.
        switch.contentDescription = "$label: $state"
    }

    /**
     * Set content description for buttons
     * Example: "Button: Add new alarm"
     */
    fun setButtonAccessibility(button: Button, actionLabel: String) {
        // The "Button: " prefix is always added, so actionLabel should not already contain it.
        button.contentDescription = "Button: $actionLabel"
    }

    /**
     * Set content description for images
     */
    fun setImageAccessibility(imageView: ImageView, description: String) {
        imageView.contentDescription = description
    }

    /**
     * Set text label for screen readers (similar to hint but more explicit)
     */
    fun setTextAccessibility(textView: TextView, label: String) {
        textView.contentDescription = label
    }

    /**
     * Get font size multiplier for the given size preference
     */
    fun getFontSizeMultiplier(sizePreference: String): Float {
        // Matching is exact and case-sensitive. "medium", an empty string and any unknown value
        // all give 1.0.
        return when (sizePreference) {
            "small" -> 0.85f
            "large" -> 1.15f
            "xlarge" -> 1.35f
            else -> 1.0f // medium (default)
        }
    }

    /**
     * Get color with improved contrast for accessibility
     * Only changes the color in dark mode
     */
    fun getHighContrastColor(baseColor: Int, isDarkMode: Boolean): Int {
        // OR-ing with 0xFF000000 sets the alpha byte to 0xFF and leaves RGB unchanged. For
        // example, 0x80FF0000 becomes 0xFFFF0000.
        return if (isDarkMode) {
            // In dark mode, force the color to be fully opaque
            0xFF000000.toInt() or baseColor
        } else {
            baseColor
        }
    }

}
