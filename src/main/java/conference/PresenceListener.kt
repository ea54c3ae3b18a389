package conference

import app.util3.JidUtils
import com.fenvotor.saltim.voip.ConferenceManager
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza

/**
 * A member of the active conference changed its microphone state: the participant list shows its
 * mute indicator while it is muted.
 */
class PresenceListener(private val manager: ConferenceManager) : StanzaListener {
    override fun processStanza(stanza: Stanza) {
        val presence = stanza as Presence
        val conference = manager.activeConference ?: return
        val from = presence.from?.toString() ?: return
        if (JidUtils.stripResource(from) != conference.chat.room.toString()) return
        if (!ConferenceManager.RemoteParticipantFilter.isRemoteParticipant(from)) return
        // Occupants join under their jid as nickname, the key of the participant map.
        val participant = conference.participantsByJid[JidUtils.getResourcePart(from)] ?: return
        participant.showIndicator = presence.status == "mute:1"
        manager.updateParticipants2()
    }
}
