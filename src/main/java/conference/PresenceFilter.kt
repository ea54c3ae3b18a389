package conference

import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza

/** Accepts a room occupant's presence that carries its microphone state ("mute:1" or "mute:0"). */
class PresenceFilter : StanzaFilter {
    override fun accept(stanza: Stanza): Boolean =
        stanza is Presence && stanza.status?.startsWith("mute:") == true
}
