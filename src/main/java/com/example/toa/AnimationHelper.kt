/*
 * Drives property animations on Android views through stateless functions, each building an
 * ObjectAnimator or AnimatorSet and starting it at once. Composite effects reuse simpler ones: the
 * slide functions run a translation alongside a fade of equal duration, and the staggered list
 * schedules one slide-up per view. Callbacks passed as onEnd run from the animator's end event.
 * The two endless animations are returned, so the caller is responsible for stopping them. A
 * fragment transaction can also be given the platform's stock slide animations.
 */
package com.example.toa

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import androidx.fragment.app.FragmentTransaction

/**
 * Animation Helper - Provides common animations for UI
 * Implements fade in/out, slide animations, scale transitions, etc.
 */
object AnimationHelper {

    /**
     * Fade in animation for views
     */
    fun fadeInAnimation(view: View, duration: Long = 300L) {
        // The start value is fixed at 0, so a view that is already visible snaps to transparent
        // before fading in.
        val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
            this.duration = duration
            interpolator = android.view.animation.AccelerateDecelerateInterpolator()
        }
        fadeIn.start()
    }

    /**
     * Fade out animation for views
     */
    fun fadeOutAnimation(view: View, duration: Long = 300L, onEnd: (() -> Unit)? = null) {
        val fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).apply {
            this.duration = duration
            interpolator = android.view.animation.AccelerateDecelerateInterpolator()
            // Android also calls onAnimationEnd after onAnimationCancel, so onEnd runs whether the
            // fade finishes or is cancelled.
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    onEnd?.invoke()
                }
                override fun onAnimationCancel(animation: android.animation.Animator) {}
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            })
        }
        fadeOut.start()
    }

    /**
     * Slide up animation (for appearing view by appearing at bottom)
     */
    fun slideUpAnimation(view: View, duration: Long = 400L) {
        // Puts the view at its starting offset right away, matching the animator's first value of
        // 300.
        view.translationY = 300f
        
        val slideUp = ObjectAnimator.ofFloat(view, "translationY", 300f, 0f).apply {
            this.duration = duration
            interpolator = android.view.animation.AccelerateDecelerateInterpolator()
        }
        
        slideUp.start()
        // The fade starts from alpha 0 with the same duration, so the view rises 300 px and
        // appears at the same time.
        fadeInAnimation(view, duration)
    }

    /**
     * Slide down animation (for disappearing)
     */
    fun slideDownAnimation(view: View, duration: Long = 400L, onEnd: (() -> Unit)? = null) {
        val slideDown = ObjectAnimator.ofFloat(view, "translationY", 0f, 300f).apply {
            this.duration = duration
            interpolator = android.view.animation.AccelerateDecelerateInterpolator()
            // Only the slide carries onEnd; the fade started below gets no callback, and because
            // both share one duration they end together.
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    onEnd?.invoke()
                }
                override fun onAnimationCancel(animation: android.animation.Animator) {}
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            })
        }
        
        slideDown.start()
        fadeOutAnimation(view, duration)
    }

    /**
     * Scale in animation - popup effect
     */
    fun scaleInAnimation(view: View, duration: Long = 300L) {
        val scaleIn = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1f),
                ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
            )
            // Set on the AnimatorSet, the duration and interpolator apply to each of the three
            // children, so scale and alpha move in step from 80% and transparent to full size and
            // opaque.
            this.duration = duration
            interpolator = android.view.animation.AccelerateDecelerateInterpolator()
        }
        scaleIn.start()
    }

    /**
     * Scale out animation
     */
    fun scaleOutAnimation(view: View, duration: Long = 300L, onEnd: (() -> Unit)? = null) {
        val scaleOut = AnimatorSet().apply {
            // The listener sits on the set, so onEnd fires once, after all three children finish.
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    onEnd?.invoke()
                }
                override fun onAnimationCancel(animation: android.animation.Animator) {}
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            })
            playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.8f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.8f),
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
            )
            this.duration = duration
            interpolator = android.view.animation.AccelerateDecelerateInterpolator()
        }
        scaleOut.start()
    }

    /**
     * Rotate animation - continuous rotation
     */
    fun rotateAnimation(view: View, duration: Long = 1000L): ObjectAnimator {
        val rotate = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f).apply {
            this.duration = duration
            // With RESTART each cycle jumps back to 0°, which looks the same as 360°, so the spin
            // has no visible seam and never stops on its own.
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
        }
        rotate.start()
        // Returned so the caller can cancel it when the view goes.
        return rotate
    }

    /**
     * Pulse animation - alpha pulse
     */
    fun pulseAnimation(view: View, duration: Long = 600L): ObjectAnimator {
        // Each cycle dims to 60% halfway through and returns to full opacity by its end, then
        // repeats.
        val pulseAlpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.6f, 1f).apply {
            this.duration = duration
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
        }
        pulseAlpha.start()
        // Returned so the caller can cancel it when the view goes.
        return pulseAlpha
    }

    /**
     * Shake animation - horizontal shake
     */
    fun shakeAnimation(view: View, intensity: Float = 10f, duration: Long = 400L) {
        val shakeSet = AnimatorSet()
        
        val shakeX = mutableListOf<ObjectAnimator>()
        // With the default intensity of 10, each sweep goes 0 → -10 → 10 → 0 pixels.
        repeat(5) {
            // Each sweep starts and ends at rest, so the view ends where it began.
            shakeX.add(ObjectAnimator.ofFloat(view, "translationX", 0f, -intensity, intensity, 0f))
        }
        
        shakeSet.playSequentially(*shakeX.toTypedArray())
        // On an AnimatorSet this sets each child's duration, so every sweep lasts the full value
        // and the default shake runs 5 × 400 = 2000 ms.
        shakeSet.duration = duration
        shakeSet.start()
    }

    /**
     * Setup fragment transitions for navigation
     */
    fun setupFragmentTransition(fragmentTransaction: FragmentTransaction) {
        // The four ids are enter, exit, pop-enter and pop-exit, so going back uses the same slides
        // as going forward. They apply only to operations added to the transaction after this
        // call.
        fragmentTransaction.setCustomAnimations(
            android.R.anim.slide_in_left,
            android.R.anim.slide_out_right,
            android.R.anim.slide_in_left,
            android.R.anim.slide_out_right
        )
    }

    /**
     * Bounce animation
     */
    fun bounceAnimation(view: View, duration: Long = 500L) {
        val bounceSet = AnimatorSet()
        
        // A negative translationY moves the view up, and the interpolator below scales how much of
        // the 50 px it travels.
        val bounceY = ObjectAnimator.ofFloat(view, "translationY", 0f, -50f).apply {
            this.duration = duration
            interpolator = object : android.view.animation.Interpolator {
                override fun getInterpolation(input: Float): Float {
                    // This returns 0 at input 0 and 1 and peaks at 0.5 at the midpoint.
                    // translationY therefore goes 0 → -25 → 0.
                    return (Math.sin(input * Math.PI) * 0.5f).toFloat()
                }
            }
        }
        
        bounceSet.play(bounceY)
        bounceSet.start()
    }

    /**
     * Staggered animation for lists
     * Each item animates with a slight delay
     */
    fun staggeredListAnimation(views: List<View>, baseDuration: Long = 300L) {
        // Item i starts after i × 50 ms, so the fourth item (index 3) starts at 150 ms. Until then
        // each view keeps its current position and alpha, because slideUpAnimation sets the offset
        // only when it runs.
        views.forEachIndexed { index, view ->
            view.postDelayed({
                slideUpAnimation(view, baseDuration)
            }, index * 50L) // 50ms delay between items
        }
    }
}
