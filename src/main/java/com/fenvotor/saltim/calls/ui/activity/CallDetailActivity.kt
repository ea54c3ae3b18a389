/*
 * Loads one call row by id, then drives the screen through the view model's two LiveData values.
 * The selected call goes to showCall, which fills the header, the call button and the participants
 * card, and the related calls go to CallRowAdapter. Conference calls are described through
 * dataSource's participant data, and one-to-one calls through the contact accountStore finds for
 * the call's jid. describe builds the same text for the header and for every row.
 */
package com.fenvotor.saltim.calls.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calls.CallManager2
import app.calls.ConferenceParticipantHelper
import app.calls.ContactRepository
import app.chat.broadcast.ParticipantAdapter
import app.chat2.ChatHelpers
import app.databinding.CallDetailsActivityBinding
import app.device.PreferenceService
import app.messaging.MpopService
import com.fenvotor.saltim.calls.ui.viewmodel.CallDetailActivityViewModel
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import fenvotor.com.saltim.R
import permission.PermissionChecker
import java.util.HashSet
import javax.inject.Inject

/**
 * The details of one call from the call history (EXTRA_CALL_ID, the call's row id): who it was
 * with, its direction, date and duration, the other calls with the same contact or the same
 * conference members, and for a conference its participants. The call button calls them again.
 */
class CallDetailActivity : BaseActivity() {

    /**
     * The injected fields have to be in place before onCreate, which reads policy at once to load
     * the call.
     */
    @Inject
    lateinit var imageLoader: PermissionChecker
    @Inject
    lateinit var preferenceService: PreferenceService
    @Inject
    lateinit var presenceStore: MpopService
    @Inject
    lateinit var policy: CallManager2
    @Inject
    lateinit var accountStore: ContactRepository
    @Inject
    lateinit var dataSource: ConferenceParticipantHelper

    /**
     * onCreate sets both values on every creation, so a recreated screen loads the call from the
     * database again rather than relying on what the view model kept.
     */
    private val viewModel: CallDetailActivityViewModel by viewModels()

    /** What a participant row's options dialog needs: the screen and the contacts. */
    class CallDetailViewModel(val context: Activity, val contactRepository: ContactRepository) {
        // Each label is a string resource, a space and the contact's name; a resource "Profile"
        // and a name "X" give "Profile X".
        fun getProfileLabel(contact: Contact): String = context.getString(R.string.profile) + " " + contact.name

        fun getMessageLabel(contact: Contact): String = context.getString(R.string.group_info_message) + " " + contact.name

        fun getVoiceCallLabel(contact: Contact): String = context.getString(R.string.group_info_call) + " " + contact.name
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        DataBindingUtil.setContentView<CallDetailsActivityBinding>(this, R.layout.activity_call_detail)
        setSupportActionBar(findViewById(R.id.toolbar))
        setTitle(R.string.call_details)

        // -1 is used when the extra is missing; any id that load cannot find closes the screen
        // before observers are attached.
        val call = policy.callDao.load(intent.getLongExtra("EXTRA_CALL_ID", -1L))
        if (call == null) {
            finish()
            return
        }
        // Observers are registered before the values are set, and LiveData hands the values on
        // once the activity is started, so showCall and the list see the first call.
        viewModel.selectedCallLiveData.observe(this) { showCall(it) }
        // Each new list gets a new layout manager and adapter instead of being merged into the old
        // one.
        viewModel.callsLiveData.observe(this) { calls ->
            findViewById<RecyclerView>(R.id.call_recycler).apply {
                layoutManager = LinearLayoutManager(this@CallDetailActivity)
                adapter = CallRowAdapter(calls)
            }
        }
        viewModel.selectedCallLiveData.value = call
        viewModel.callsLiveData.value = relatedCalls(call)
    }

    private fun showCall(call: Call) {
        // conference is nullable; only true makes this a conference, so null is treated as a
        // one-to-one call.
        val conference = call.conference == true
        val contact = if (conference) null else accountStore.findContactByJid(call.contact_jid)
        val avatar = findViewById<AvatarViewGroup>(R.id.avatar)
        if (conference) avatar.loadAvatar(null) else avatar.loadContact(contact)

        findViewById<TextView>(R.id.call_title).text = if (conference) {
            dataSource.getParticipantsLabel(this, call, presenceStore.getMpopJids())
        } else {
            // A contact that accountStore cannot find leaves the raw jid as the title, and the
            // call button then does nothing.
            contact?.name ?: call.contact_jid
        }
        findViewById<TextView>(R.id.call_id).text = call.call_id
        findViewById<TextView>(R.id.call_details_title).text = describe(call)

        findViewById<View>(R.id.call_button).setOnClickListener {
            if (conference) {
                // A set, so participants that resolve to the same contact are called once; a jid
                // with no contact may add null.
                val members = HashSet<Contact?>()
                for (jid in dataSource.getParticipantJids(call.id!!)) members.add(accountStore.findContactByJid(jid))
                ChatHelpers.startConference(members, this)
            } else if (contact != null) {
                ChatHelpers.startCall2(this, contact, false)
            }
        }

        val participantsCard = findViewById<View>(R.id.participants_card)
        participantsCard.visibility = if (conference) View.VISIBLE else View.GONE
        if (conference) {
            findViewById<TextView>(R.id.participants_title).setText(R.string.participants)
            val participantAdapter = ParticipantAdapter(CallDetailViewModel(this, accountStore), presenceStore, accountStore)
            participantAdapter.participants = dataSource.getParticipants(call.id!!)
            findViewById<RecyclerView>(R.id.participants_recycler).apply {
                layoutManager = LinearLayoutManager(this@CallDetailActivity)
                adapter = participantAdapter
            }
        }
    }

    /** Direction, date and duration, e.g. "Outgoing call, 12 Mar 10:30, 2:05". */
    private fun describe(call: Call): String {
        val direction = getString(
            when {
                // Missed is checked first, so a missed incoming call is described as missed, and
                // anything neither missed nor incoming counts as outgoing.
                call.missed == true -> R.string.missed_call
                call.incoming == true -> R.string.incoming_call
                else -> R.string.outgoing_call
            }
        )
        return direction + ", " + call.getDateAndTime() + ", " + call.getPrettyDuration()
    }

    /** The calls with the same contact, or with the same conference members, newest first. */
    private fun relatedCalls(call: Call): List<Call> {
        // Ordered by Date descending; the shown call matches its own query, so it also appears in
        // the list.
        val builder = policy.callDao.queryBuilder().orderDesc(CallDao.Properties.Date)
        return if (call.conference == true) {
            val members = dataSource.getParticipantJids(call.id!!)
            // All conference calls are loaded, each one's participant jids are fetched, and a call
            // is kept only when that collection equals this call's under ==.
            builder.where(CallDao.Properties.Conference.eq(true)).list()
                .filter { dataSource.getParticipantJids(it.id!!) == members }
        } else {
            // Matched only on equal contact_jid, without a filter on the conference flag.
            builder.where(CallDao.Properties.Contact_jid.eq(call.contact_jid)).list()
        }
    }

    /** One row per call: its type icon, and its direction, date and duration. */
    private inner class CallRowAdapter(private val calls: List<Call>) : RecyclerView.Adapter<CallRowAdapter.Row>() {
        inner class Row(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.call_type_icon)
            val name: TextView = view.findViewById(R.id.name_text)
            val detail: TextView = view.findViewById(R.id.date_text)
        }

        override fun getItemCount() = calls.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Row(LayoutInflater.from(parent.context).inflate(R.layout.row_recent_call, parent, false))

        override fun onBindViewHolder(holder: Row, position: Int) {
            val call = calls[position]
            holder.icon.setImageDrawable(call.getCallTypeDrawable(this@CallDetailActivity))
            holder.name.text = describe(call)
            // date_text is emptied and hidden on every bind, so a recycled row never shows old
            // text; the date is already part of the main text from describe.
            holder.detail.text = ""
            holder.detail.visibility = View.GONE
        }
    }
}
