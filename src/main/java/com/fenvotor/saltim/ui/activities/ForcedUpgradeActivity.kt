/*
 * Shows the current and minimum versions passed in as intent extras, with an upgrade button
 * handled by UpgradeClickListener with code 2. The back press override does nothing, so back never
 * leaves this screen.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import app.conversation.callbacks.UpgradeClickListener

import fenvotor.com.saltim.R

class ForcedUpgradeActivity : BaseActivity() {

    override fun onBackPressed() {
        // Back navigation is disabled.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forced_upgrade)

        // Display version info.
        val currentVersion = findViewById<TextView>(R.id.currentVersionText)
        val latestVersion = findViewById<TextView>(R.id.minVersionText)
        // A missing key falls back to an empty string. With no extras at all the safe call yields
        // null, and StringBuilder appends that as the text "null".
        currentVersion.text = StringBuilder().append("Current Version: ").append(intent.extras?.getString("EXTRA_CURRENT_VERSION", "")).toString()
        latestVersion.text = StringBuilder().append("Minimum Version: ").append(intent.extras?.getString("EXTRA_LATEST_VERSION", "")).toString()

        findViewById<Button>(R.id.upgradeNowButton).setOnClickListener(UpgradeClickListener(this, 2))
    }

    /**
     * Connection and permission callbacks do nothing on this screen.
     */
    override fun onConnectionEstablished() = Unit

    override fun onConnectionLost() = Unit

    override fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = Unit
}
