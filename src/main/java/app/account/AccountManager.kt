package app.account

import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.device.PreferenceService
import app.messages.MessageRepository
import app.scope.AppIOScope
import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Date
import java.util.UUID

/**
 * The developer tools' service (DevSettingsService): the repositories the developer screen writes
 * test data through, and the tap counter that unlocks that screen from the profile.
 */
class AccountManager(
    val preferenceService: PreferenceService,
    val messageRepository: MessageRepository,
    val contactRepository: ContactRepository,
    val groupRepository: GroupRepository,
    val groupMemberRepository: GroupMemberRepository,
    val scope: AppIOScope,
) {
    /** Taps on the build number in the profile; reset whenever the profile shows. */
    var tapCount = 0

    /** The tap count that turns the developer settings on, and the later one that turns them off. */
    val enableTapCount = 7
    val disableTapCount = 14

    /**
     * Adds one incoming test message to the chat of every contact, on an IO thread; with [unread]
     * the messages stay unread, otherwise they are marked read.
     */
    fun seedChats(unread: Boolean) {
        scope.launch {
            val contacts = contactRepository.getVisibleContacts()
            contacts.forEachIndexed { i, contact ->
                val now = Date()
                val message = Message2()
                message.packet_id = UUID.randomUUID().toString()
                message.related_jid = contact.jid
                contact.id?.let { message.contact_id = it }
                message.outgoing = false
                message.body = "Test message ${i + 1}"
                message.created_time = now
                message.composed_time = now
                message.sent_time = now
                message.read_time = if (unread) null else now
                messageRepository.saveMessage(message)
            }
            Timber.i("Created ${contacts.size} test chats (unread: $unread)")
        }
    }
}
