package conference

import com.fenvotor.saltim.voip.ConferenceManager
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.muc.packet.MUCUser
import timber.log.Timber

/**
 * A member who declined the invitation to the active conference (an invitee who is on another
 * call answers "Busy") is shown as busy in the participant list.
 */
class MucListener(private val manager: ConferenceManager) : StanzaListener {
    override fun processStanza(stanza: Stanza) {
        val decline = MUCUser.from(stanza)?.decline ?: return
        val conference = manager.activeConference ?: return
        if (stanza.from?.asBareJid()?.toString() != conference.chat.room.toString()) return
        val invitee = decline.from?.toString() ?: return
        Timber.d("[CONF-CALL-LOG] %s declined: %s", invitee, decline.reason)
        conference.participantsByJid[invitee]?.let {
            it.busy = true
            manager.updateParticipants2()
        }
    }
}
