package events

import participants.Participant

/** The [participants] of the active conference changed, by full jid. Posted sticky. */
class UserChangeEvent(val participants: Map<String, Participant>)
