package app.main.listeners

import android.view.MenuItem
import app.groupinfo.dialogs.ActivityNavigationClickListener
import com.fenvotor.saltim.ui.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import fenvotor.com.saltim.R

/**
 * The main screen's bottom navigation: shows the selected tab's page and sets the FAB for it. The
 * calls tab being shown marks every call as viewed, which hides its badge and clears the missed
 * call notification.
 */
class TabSelectionListener(private val activity: MainActivity) : BottomNavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        activity.run {
            // The FAB picks contacts for the tab; the contacts page sets its own action on resume.
            fab.setOnClickListener(ActivityNavigationClickListener(this, 1))
            when (item.itemId) {
                R.id.messages_tab -> switchFragment(chatsFragment)
                R.id.recents_tab -> {
                    switchFragment(callsFragment)
                    markCallsAsViewed()
                }
                R.id.broadcasts_tab -> switchFragment(broadcastsFragment)
                R.id.contacts_tab -> switchFragment(reportsFragment)
            }
            setFabIcon(item.itemId)
            updateFabState()
        }
        return true
    }
}
