/*
 * Hosts the settings screen. onCreate themes the activity and sets up the toolbar, then places a
 * SettingsFragment in the container and hands it the listener. Each listener method either adds a
 * sub-settings fragment on top or starts another activity. Sub-fragments get a back stack entry,
 * so the back key and the toolbar home button pop one at a time and leave only once the stack is
 * empty.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import base.SettingsBaseActivity
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.mpop.MPopHostActivity
import app.profile.AppConfig
import app.contacts.SettingsFragment
import imanage.ui.IManageSettingsFragment
import app.zalberix.ManageLocalAttachmentsFragment
import app.gallery.ProfileSettingsFragment
import app.resources.ResourceService
import fenvotor.com.saltim.R

@Suppress("DEPRECATION")
class SettingsActivity : SettingsBaseActivity(0) {
  /**
   * Fragment openers add rather than replace, so the settings list stays underneath and shows
   * again when the entry is popped; the devices and find-message methods start a new activity
   * instead.
   */
  val listener = object : SettingsListener {
    override fun openPrimaryFragment() {
      supportFragmentManager.beginTransaction()
              .addToBackStack(null)
              .setReorderingAllowed(true)
              .add(R.id.fragment_container_view, ProfileSettingsFragment())
              .commit()
    }

    override fun openDevices() {
      startActivity(Intent(this@SettingsActivity, MPopHostActivity::class.java))
    }

    override fun openSecondaryFragment() {
      supportFragmentManager.beginTransaction()
              .addToBackStack(null)
              .setReorderingAllowed(true)
              .add(R.id.fragment_container_view, ManageLocalAttachmentsFragment())
              .commit()
    }

    override fun openTertiaryFragment() {
      supportFragmentManager.beginTransaction()
              .addToBackStack(null)
              .setReorderingAllowed(true)
              .add(R.id.fragment_container_view, IManageSettingsFragment())
              .commit()
    }

    override fun openFindMessageById() {
      startActivity(Intent(this@SettingsActivity, FindMessageByIDActivity::class.java))
    }
  }

  lateinit var resourceService: ResourceService

  /**
   * With two sub-fragments open, two presses pop them and a third finishes the activity, because
   * the root fragment was committed without a back stack entry.
   */
  override fun onBackPressed() {
    if (supportFragmentManager.backStackEntryCount > 0) {
      supportFragmentManager.popBackStack()
    } else {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    SaltIMApplication.AppHelper.getInstance()
    // Applied before super.onCreate so that views created there pick up the theme.
    setTheme(SaltIMApplication.themeResId)
    super.onCreate(savedInstanceState)

    var isEnvestnet = false

    if (AppConfig.getProfileName() == "ENVESTNET"){
      isEnvestnet = true
    }

    val toolbar = findViewById<Toolbar>(R.id.toolbar_inner)

    // Only the matching profile name recolors the toolbar; every other profile keeps the theme's
    // color.
    if (isEnvestnet){
      toolbar.setBackgroundColor(getColor(R.color.primary_envestnet))
    }

    setSupportActionBar(toolbar)
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      val resId = R.drawable.ic_back_toolbar_white
      setHomeAsUpIndicator(resId)
    }
    // The devices screen opens over this one while setup goes on, so returning from it lands on
    // the settings list.
    if (intent.getBooleanExtra("OPEN_DEVICES", false)) startActivity(Intent(this, MPopHostActivity::class.java))

    val settingsFragment = SettingsFragment()
    settingsFragment.settingsClickListener = listener // Attach the listener
    supportFragmentManager.beginTransaction()
      .replace(R.id.fragment_container_view, settingsFragment)
      .commit()
  }

  /**
   * Home pops one sub-fragment and resets the title; on the root list it falls through to the base
   * handling.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean = run {
    if (item.itemId == android.R.id.home) {
      if (supportFragmentManager.backStackEntryCount > 0) {
        supportFragmentManager.popBackStack()
        supportActionBar?.title = resourceService.getString(R.string.settings)
        return@run true
      }
    }
    super.onOptionsItemSelected(item)
  }

  interface SettingsListener {
    fun openPrimaryFragment()
    fun openDevices()
    fun openSecondaryFragment()
    fun openTertiaryFragment()
    fun openFindMessageById()
  }
}
