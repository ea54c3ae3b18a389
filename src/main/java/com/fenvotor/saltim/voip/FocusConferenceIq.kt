/*
 * Builds a focus-protocol "conference" IQ whose child element carries the room name and a constant
 * machine-uid, written directly into Smack's XML builder.
 */
package com.fenvotor.saltim.voip

import org.jivesoftware.smack.packet.IQ

class FocusConferenceIq(private val room: String) : IQ("conference") {

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        buf.apply {
            append(" xmlns=\"http://jitsi.org/protocol/focus\" room=\"")
            append(room)
            append("\" machine-uid=\"F81C8B79-7666-4423-AF7D-415FA2EA77BC\">")
            // FIXME - hardcoded machine-uid
        }
        return buf
    }
}
