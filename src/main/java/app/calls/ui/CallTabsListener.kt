/*
 * Reapplies white text to both tab states whenever the current tab is tapped again and ignores
 * selection changes; it reads the fragment's callTabs, so that field must already be assigned.
 */
package app.calls.ui

import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout

class CallTabsListener(val fragment: CallTabsFragment) :
    TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) = Unit

    override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // Reset the tab text colour.
        fragment.callTabs.setTabTextColors(
            ContextCompat.getColor(fragment.requireContext(), android.R.color.white),
            ContextCompat.getColor(fragment.requireContext(), android.R.color.white)
        )
    }
}
