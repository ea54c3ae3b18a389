/*
 * Looks up the group from the "GROUP" extra and offers the visible contacts whose jid is not among
 * its current members. The chosen jids go to a ChangeMembersTask posted to a short-lived
 * background thread.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.calls2.CallableContactPairs
import app.groupchat.ChangeMembersTask
import com.fenvotor.saltim.db.Contact
import fenvotor.com.saltim.R
import org.json.JSONArray
import org.json.JSONObject
import permission.PermissionChecker
import javax.inject.Inject

/**
 * Picks contacts to add to the group named by the "GROUP" extra. Members already in the group are
 * not offered; adding sends {"members":[{"jid": ...}]} to the group's server.
 */
class GroupInviteSelectorActivity : BaseActivity() {

    @Inject
    lateinit var permissionService: PermissionChecker
    @Inject
    lateinit var contactStatusHolder: CallableContactPairs
    @Inject
    lateinit var accountStore: ContactRepository
    @Inject
    lateinit var sessionStore: GroupRepository

    private var candidates: List<Contact> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conference_invite_selector)
        setTitle(R.string.invite)
        val groupJid = intent.getStringExtra("GROUP")
        // finish() returns Unit, so this ends onCreate early when no group matches; the content
        // view is already set, but the list is left unfilled.
        val group = sessionStore.findGroupByJid(groupJid) ?: return finish()

        // hasLeft != true keeps members whose flag is false or null, so only contacts marked as
        // having left may be offered again.
        val members = GroupMemberRepository().getGroupMembers(group.jid).filter { it.hasLeft != true }.map { it.jid }.toSet()
        candidates = accountStore.getVisibleContacts().filter { it.jid !in members }

        val list = findViewById<ListView>(R.id.contact_list)
        val inviteButton = findViewById<Button>(R.id.invite_button)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, candidates.map { it.name })
        list.setOnItemClickListener { _, _, _, _ -> inviteButton.isEnabled = list.checkedItemCount > 0 }
        findViewById<View>(R.id.empty).visibility = if (candidates.isEmpty()) View.VISIBLE else View.GONE

        inviteButton.setOnClickListener {
            val checked = list.checkedItemPositions
            val selected = candidates.filterIndexed { index, _ -> checked.get(index) }
            if (selected.isNotEmpty()) {
                // Choosing contacts with jids a and b gives {"members":[{"jid":"a"},{"jid":"b"}]}.
                val body = JSONObject().put("members", JSONArray().apply { selected.forEach { put(JSONObject().put("jid", it.jid)) } })
                val thread = HandlerThread("add-members")
                thread.start()
                Handler(thread.looper).post(ChangeMembersTask(StringBuilder(body.toString()), group.jid))
                // quitSafely lets the task already posted run before the looper stops, so the
                // thread ends on its own once the task returns; finish below does not wait for it.
                thread.quitSafely()
            }
            finish()
        }
    }
}
