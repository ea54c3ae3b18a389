/*
 * Builds the candidate list once in onCreate and shows it as a multiple-choice list. The list
 * positions line up with candidates because the adapter is made from candidates in the same order.
 * The invite button posts the checked contacts and closes the screen.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import app.calls.ContactRepository
import app.calls2.CallableContactPairs
import app.messaging.MpopService
import com.fenvotor.saltim.db.Contact
import events.ConferenceMembersEvent
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import participants.Participant
import permission.PermissionChecker
import javax.inject.Inject

/**
 * Picks contacts to invite into the running conference. Contacts that cannot take calls and those
 * already in the conference (CONFERENCE_MEMBERS, the participants by jid) are not offered, so no
 * one is invited twice. Inviting hands the choice to ConferenceManager as ConferenceMembersEvent.
 */
class ConferenceInviteSelectorActivity : BaseActivity() {

    @Inject
    lateinit var permissionService: PermissionChecker
    @Inject
    lateinit var contactStatusHolder: CallableContactPairs
    @Inject
    lateinit var olmSessionStore: MpopService
    @Inject
    lateinit var accountStore: ContactRepository

    private var candidates: List<Contact> = emptyList()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_conference_invite_selector)
        setTitle(R.string.invite)

        @Suppress("UNCHECKED_CAST")
        val members = (intent.getSerializableExtra("CONFERENCE_MEMBERS") as? Map<String, Participant>)?.keys ?: emptySet()
        val ownJids = olmSessionStore.getMpopJids()
        // The set holds the second element of each pair returned for the visible contacts, and a
        // contact is offered only if its jid is among them.
        val callable = contactStatusHolder.getCallableContactPairs(ArrayList(accountStore.getVisibleContacts()))
            .map { it.second }.toSet()
        candidates = accountStore.getVisibleContacts().filter { contact ->
            val jids = if (olmSessionStore.isMPopEnabled()) contact.jids else listOf(contact.jid)
            contact.jid in callable && contact.hasConferenceCallsCapability() &&
                jids.none { it in members || it in ownJids }
        }

        val list = findViewById<ListView>(R.id.contact_list)
        val inviteButton = findViewById<Button>(R.id.invite_button)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, candidates.map { it.name })
        list.setOnItemClickListener { _, _, _, _ -> inviteButton.isEnabled = list.checkedItemCount > 0 }
        findViewById<View>(R.id.empty).visibility = if (candidates.isEmpty()) View.VISIBLE else View.GONE

        inviteButton.setOnClickListener {
            val checked = list.checkedItemPositions
            // checkedItemPositions is keyed by list position, and get returns false for positions
            // never checked.
            val selected = candidates.filterIndexed { index, _ -> checked.get(index) }
            // Nothing is posted when nothing is checked, but the screen closes either way.
            if (selected.isNotEmpty()) {
                EventBus.getDefault().post(ConferenceMembersEvent(selected))
            }
            finish()
        }
    }
}
