/*
 * Saves the name typed into aliasEntry as a contact's alias when the dialog button is clicked. The
 * alias goes onto the contact's Invite, and the contact is renamed and re-placed in the cached
 * roster. The contact is then written through the owner's contact DAO, and onComplete runs last.
 */
package app.dialogs

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.fenvotor.saltim.RosterCache
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Invite
import fenvotor.com.saltim.R
import java.util.Collections

class AliasDialogListener(private val aliasEntry: AppCompatEditText, private val context: Context, private val owner: ContactDialogOwner, private val contact: Contact, private val onComplete: () -> Unit) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // An empty or null entry only shows a toast; nothing is saved and onComplete is not
        // called.
        if (aliasEntry.text.isNullOrEmpty()) {
            Toast.makeText(
                context,
                owner.resourceService.getString(R.string.havent_entered_name),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // record the alias for the contact
        val invite = Invite.getInvitesForJid(contact.jid)
        // With no Invite for this jid, a new one is made with the contact's jid and marked
        // verified; an existing one only gets its alias changed.
        if (invite == null) {
            val invite2 = Invite()
            invite2.alias = aliasEntry.text.toString()
            invite2.contact_point = contact.jid
            invite2.verified = true
            Invite.save(invite2)
        } else {
            invite.alias = aliasEntry.text.toString()
            Invite.update(invite)
        }
        contact.name = aliasEntry.text.toString()

        // The contact is removed and re-added so its place in the roster, sorted with
        // RosterCache.contactComparator, follows the new name.
        val roster = RosterCache.cachedContacts
        roster.remove(contact)
        Collections.sort(roster, RosterCache.contactComparator)
        roster.add(contact)
        Collections.sort(roster, RosterCache.contactComparator)
        // The roster and the stored contact both carry the new name before onComplete is called.
        owner.sessionStore.contactDao.insertOrReplace(contact)
        onComplete()
    }
}
