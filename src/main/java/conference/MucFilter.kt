package conference

import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.muc.packet.MUCUser

/** Accepts a room's message that tells of a declined invitation. */
class MucFilter : StanzaFilter {
    override fun accept(stanza: Stanza): Boolean =
        stanza is Message && MUCUser.from(stanza)?.decline != null
}
