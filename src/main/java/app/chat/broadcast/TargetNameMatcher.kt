/*
 * Returns true for a participant whose jid equals the target's jid.
 */
package app.chat.broadcast

import participants.Participant

class TargetNameMatcher(private val target: Participant) : Function1<Participant, Boolean> {
    override fun invoke(participant: Participant): Boolean = participant.jid == target.jid
}
