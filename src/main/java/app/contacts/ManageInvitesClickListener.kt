/*
 * Starts ClientInviteActivity through the owning ContactListFragment when the dialog button this
 * is set on is pressed. requireContext() throws if the fragment is no longer attached.
 */
package app.contacts

import android.content.DialogInterface
import android.content.Intent
import com.fenvotor.saltim.ui.activities.ClientInviteActivity

/** The pending-invites dialog's manage button: opens the invites screen. */
class ManageInvitesClickListener(private val fragment: ContactListFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.startActivity(Intent(fragment.requireContext(), ClientInviteActivity::class.java))
    }
}
