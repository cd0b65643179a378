/*
 * Shows one onboarding page: newInstance packs four texts into the fragment's arguments, and
 * onViewCreated reads them back into the four TextViews of fragment_onboarding. Because the texts
 * live in arguments, the framework restores them when it recreates the fragment.
 */
package com.example.toa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

/**
 * OnboardingFragment
 * 
 * Individual fragment for onboarding screens in ViewPager2.
 * Each fragment displays:
 * - Title
 * - Subtitle
 * - Description
 * - Icon/emoji
 */
class OnboardingFragment : Fragment() {
    
    companion object {
        fun newInstance(
            title: String,
            subtitle: String,
            description: String,
            icon: String
        ): OnboardingFragment {
            return OnboardingFragment().apply {
                // These keys must match the ones read in onViewCreated. A mismatched key falls
                // back to the default given there.
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("subtitle", subtitle)
                    putString("description", description)
                    putString("icon", icon)
                }
            }
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        val tvIcon = view.findViewById<TextView>(R.id.tvIcon)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvSubtitle = view.findViewById<TextView>(R.id.tvSubtitle)
        val tvDescription = view.findViewById<TextView>(R.id.tvDescription)
        
        arguments?.let {
            tvIcon.text = it.getString("icon", "")
            tvTitle.text = it.getString("title", "")
            tvSubtitle.text = it.getString("subtitle", "")
            tvDescription.text = it.getString("description", "")
        }
        
        // Set accessibility labels
        tvTitle.contentDescription = arguments?.getString("title", "")
        tvDescription.contentDescription = arguments?.getString("description", "")
    }
}
