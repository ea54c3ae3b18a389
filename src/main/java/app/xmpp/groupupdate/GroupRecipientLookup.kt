package app.xmpp.groupupdate

import app.calls.GroupRepository
import app.events.EventBusService
import app.events.GroupChatEvent
import chat.ext.GroupChatEventExtension
import org.jivesoftware.smack.packet.Message
import timber.log.Timber

/**
 * Handles a group chat event stanza ("chat-event"). Its provider has already applied the event to
 * the stored group while parsing; this tells the conversation lists to reload.
 */
class GroupRecipientLookup(
    private val groupRepository: GroupRepository,
    private val eventBusService: EventBusService
) {

    fun handle(message: Message) {
        val event = message.getExtension<GroupChatEventExtension>("chat-event", "urn:xmpp:saltim:chat-event") ?: return
        if (groupRepository.findGroupByJid(event.eventId) == null) {
            Timber.i("Chat event %s for a group we do not hold: %s", event.eventType, event.eventId)
        }
        eventBusService.post(GroupChatEvent())
    }
}
