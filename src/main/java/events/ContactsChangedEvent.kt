package events

/**
 * The roster was saved to the database; contact and conversation lists reload. The poster names
 * no conversation, so [jid] stays null.
 */
class ContactsChangedEvent {
    val jid: String? = null
}
