/*
 * Builds sets of (display name, JID) pairs for contacts and group members that can be called,
 * always skipping the current user's own full JID. When MpopService reports MPoP enabled, a
 * contact contributes one pair for each entry in its jids; otherwise it contributes only its
 * primary jid. The results are HashSets, so duplicate pairs collapse and no order is kept.
 */
package app.calls2

import android.util.Pair
import app.calls.ContactRepository
import app.chat.JidHolder
import app.messaging.MpopService
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.GroupMember

class CallableContactPairs(
    val mpopService: MpopService, val contactStore: ContactRepository,
) {
    /**
     * Members with no stored contact count as capable. Only a found contact that lacks either the
     * calls or the conference-calls capability makes this false, and an empty set gives true.
     */
    fun allHaveCallCapability(participants: HashSet<GroupMember>): Boolean {
        for (gm in participants) {
            if (gm.jid != JidHolder.getFullJid()) {
                val existingContact = contactStore.findContactByJid(gm.jid)
                if (existingContact != null && (!existingContact.hasCallsCapability() || !existingContact.hasConferenceCallsCapability())) {
                    return false
                }
            }
        }
        return true
    }

    fun getCallableContactPairs(contacts: ArrayList<Contact>): HashSet<Pair<String, String>> {
        val callableContacts = HashSet<Pair<String, String>>()
        for (contact in contacts) {
            // Needs only the calls capability, unlike the participant methods, which also require
            // the conference-calls capability.
            if (contact.jid != JidHolder.getFullJid() && contact.hasCallsCapability()) {
                if (mpopService.isMPopEnabled()) {
                    for (jid in contact.jids) {
                        callableContacts.add(Pair(contact.getName(), jid))
                    }
                } else {
                    callableContacts.add(Pair(contact.getName(), contact.jid))
                }
            }
        }
        return callableContacts
    }

    fun getCallableParticipantPairs(participants: HashSet<GroupMember>): HashSet<Pair<String, String>> {
        val callableContacts = HashSet<Pair<String, String>>()
        for (gm in participants) {
            if (gm.jid != JidHolder.getFullJid()) {
                val existingContact = contactStore.findContactByJid(gm.jid)
                // Members unknown to contactStore are dropped here, whereas allHaveCallCapability
                // lets them pass.
                if (existingContact != null && (existingContact.hasCallsCapability()) && existingContact.hasConferenceCallsCapability()) {
                    if (mpopService.isMPopEnabled()) {
                        for (jid in existingContact.jids) {
                            // Pairs use the member's group nickname, not the stored contact's
                            // name, even when the JIDs come from the contact.
                            callableContacts.add(Pair(gm.nickname, jid))
                        }
                    } else {
                        callableContacts.add(Pair(gm.nickname, gm.jid))
                    }
                }
            }
        }
        return callableContacts
    }
}
