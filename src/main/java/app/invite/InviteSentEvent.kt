package app.invite

/**
 * An invitation to [contactPoint] (an e-mail address if [byEmail], else a phone number) was sent,
 * or failed if not [sent].
 */
class InviteSentEvent(val contactPoint: String, val sent: Boolean, val byEmail: Boolean)
