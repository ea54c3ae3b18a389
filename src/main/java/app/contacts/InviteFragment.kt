/*
 * Builds the invite page: an address field, a send button and a list whose adapter gets the
 * unverified incoming invites followed by the unverified sent ones. sendInvite checks the address
 * against Android's e-mail and phone patterns and against earlier invites before it starts
 * SendInviteTask. The outcome comes back as EventBus events, which arrive only between onResume
 * and onPause. Each event reloads the list, and a successful send also empties the address field.
 */
package app.contacts

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.JidHolder
import app.chat.broadcast.InviteListAdapter
import app.device.PreferenceService
import app.invite.InviteSentEvent
import app.invite.InvitesPendingEvent
import app.invite.InvitesUpdatedEvent
import app.invite.SendInviteTask
import com.fenvotor.saltim.db.Invite
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The invite page: invites a client or colleague by e-mail address or mobile number and lists the
 * invitations sent and received, the received ones to accept or reject. An address that is
 * neither is refused.
 */
class InviteFragment : InviteFragmentBase() {
    lateinit var preferenceService: PreferenceService

    lateinit var addressText: EditText
    /**
     * The full jid is read when the fragment is constructed, not when its view is built.
     */
    val invitesAdapter = InviteListAdapter(JidHolder.getFullJid())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_invite, container, false)
        addressText = view.findViewById(R.id.invite_address)
        view.findViewById<Button>(R.id.invite_button).setOnClickListener { sendInvite(addressText.text.toString().trim()) }
        val list = view.findViewById<RecyclerView>(R.id.invite_list)
        list.layoutManager = LinearLayoutManager(inflater.context)
        // Incoming invites come first and sent ones after. refreshInvites runs the same two
        // queries.
        invitesAdapter.invites = Invite.getUnverifiedIncomingInvites() + Invite.getUnverifiedSentInvites()
        list.adapter = invitesAdapter
        return view
    }

    /** Sends an invitation to [address], an e-mail address or a mobile number. */
    fun sendInvite(address: String) {
        // Patterns.PHONE is loose: for example "+1 (555) 123-4567" matches, with its spaces,
        // brackets and dash. The address goes on exactly as typed, only trimmed by the button's
        // listener.
        val byEmail = Patterns.EMAIL_ADDRESS.matcher(address).matches()
        if (!byEmail && !Patterns.PHONE.matcher(address).matches()) {
            Toast.makeText(requireContext(), R.string.invite_address_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // Checked before an Invite is built, so an address that was already invited gets a message
        // and no new task.
        if (SendInviteTask.isInvited(address)) {
            Toast.makeText(requireContext(), R.string.invite_already_sent, Toast.LENGTH_SHORT).show()
            return
        }
        // The address fills three of the invite's string arguments. The type argument is 0 for
        // e-mail and 1 for a mobile number, matching the byEmail flag passed to the task.
        val invite = Invite(null, address, address, address, false, if (byEmail) 0 else 1, false)
        SendInviteTask(invite, byEmail).execute()
    }

    fun refreshInvites() {
        invitesAdapter.invites = Invite.getUnverifiedIncomingInvites() + Invite.getUnverifiedSentInvites()
        invitesAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Events that arrive while the fragment is paused are missed. The refresh right after
        // registering picks up anything that changed in the meantime.
        EventBus.getDefault().register(this)
        refreshInvites()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Main-thread delivery lets these handlers show toasts and touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: InviteSentEvent) {
        Toast.makeText(requireContext(), if (event.sent) R.string.invite_sent else R.string.invite_not_sent, Toast.LENGTH_SHORT).show()
        // On failure the typed address stays in the field, so it can be sent again without
        // retyping.
        if (event.sent) addressText.setText("")
        refreshInvites()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: InvitesUpdatedEvent) = refreshInvites()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: InvitesPendingEvent) = refreshInvites()
}
