/*
 * Shows a suspension screen whose only control is a support button, handled by
 * ActivityClickListener with request code 1. Connection changes and permission results are ignored
 * here.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.widget.Button

import app.conversation.callbacks.ActivityClickListener

import fenvotor.com.saltim.R

class ClientSuspendedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client_suspended)

        // The listener gets this activity and the code 1.
        findViewById<Button>(R.id.contact_support_button).setOnClickListener(ActivityClickListener(this, 1))
    }

    override fun onConnectionEstablished() = Unit

    override fun onConnectionLost() = Unit

    override fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = Unit
}
