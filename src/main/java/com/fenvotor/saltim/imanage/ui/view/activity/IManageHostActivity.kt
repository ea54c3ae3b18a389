/*
 * Hosts a navigation-component fragment graph and seeds a shared view model from the launching
 * intent. A JID extra sets that jid with SelectionMode.ALL. Otherwise, a SELECTED_MSG_IDS long
 * array sets the message ids with SelectionMode.SELECTED. If both extras are present, JID wins,
 * and a present extra with a null value leaves the view model unchanged. When the layout has a
 * toolbar, it becomes the action bar and is tied to the NavController, and pressing Up finishes
 * the activity.
 */
package com.fenvotor.saltim.imanage.ui.view.activity

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelLazy
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageSharedViewModel
import app.groupinfo.dialogs.ThemedActivity as ToolbarActivity
import fenvotor.com.saltim.R
import timber.log.Timber

class IManageHostActivity: ToolbarActivity(R.layout.activity_imanage_host) {

    /**
     * Scoped to this activity's ViewModelStore, so any fragment that obtains it from the activity
     * gets the same instance holding the jid and the selection.
     */
    private val sharedViewModelLazy = ViewModelLazy(IManageSharedViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        { defaultViewModelCreationExtras })
    val sharedViewModel: IManageSharedViewModel by this.sharedViewModelLazy

    // The fragment navigator through a NavController.
    private val navController: NavController by lazy {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container ) as NavHostFragment
        navHostFragment.navController
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that the theme is in place before the superclass creates
        // the activity's views.
        setTheme(SaltIMApplication.themeResId)

        super.onCreate(savedInstanceState)

        if (intent.hasExtra("JID")) {
            intent.getStringExtra("JID")?.run {
                sharedViewModel.jid = this
                sharedViewModel.selectionMode = IManageSharedViewModel.SelectionMode.ALL
            }
        } else if (intent.hasExtra("SELECTED_MSG_IDS")) {
            intent.getLongArrayExtra("SELECTED_MSG_IDS")?.run {
                sharedViewModel.selectedMessageIds = this
                sharedViewModel.selectionMode = IManageSharedViewModel.SelectionMode.SELECTED
            }
        }

        // Handle the toolbar here if present.
        findViewById<Toolbar>(R.id.toolbar)?.also { toolbar ->
            // Make it the action bar.
            setSupportActionBar(toolbar)

            // Only the graph's start destination counts as top level, so every other destination
            // shows an Up arrow. No drawer layout is attached, and the fallback listener returns
            // false, reporting that it did not handle Up.
            val appBarConfig = AppBarConfiguration.Builder(navController.graph)
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener {
                    val success = false
                    success
                }
                .build()

            NavigationUI.setupActionBarWithNavController(
                this, navController, appBarConfig)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        Timber.i("Tapped up")
        // Up closes the whole activity rather than popping the NavController back stack, whichever
        // destination is showing.
        finish()
        return true
    }
}
