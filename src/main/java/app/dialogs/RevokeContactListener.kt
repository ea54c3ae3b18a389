/*
 * On click, starts an InviteResponseTask carrying the contact's jid and the action "revoke".
 */
package app.dialogs

import android.content.DialogInterface
import app.invite.InviteResponseTask
import com.fenvotor.saltim.db.Contact
import app.device.DeviceService

class RevokeContactListener(private val owner: ContactDialogOwner, private val contact: Contact) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val device: DeviceService = owner.deviceService
        device.getDeviceId()
        // execute gets an empty array, so the task receives no extra arguments.
        InviteResponseTask(contact.jid, "revoke").execute(*arrayOfNulls(0))
    }
}
