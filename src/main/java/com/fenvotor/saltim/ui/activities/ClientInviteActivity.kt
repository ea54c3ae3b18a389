/*
 * Builds its layout in code: a bare FrameLayout given the fragment_container id, into which
 * InviteFragment is added.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.widget.FrameLayout
import app.contacts.InviteFragment
import fenvotor.com.saltim.R

/** Invites clients and colleagues and manages the pending invitations (the invite page). */
class ClientInviteActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = R.id.fragment_container
        setContentView(container)
        setTitle(R.string.invite)
        // After recreation the fragment manager restores InviteFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, InviteFragment()).commit()
        }
    }
}
