package app.files

import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.device.PreferenceService
import app.messaging.MpopService
import com.fenvotor.saltim.db.Message2

/**
 * Makes message text readable. A group mention is sent as the mentioned member's JID (see
 * GroupConversationActivity.replaceMentions); for display it turns back into "@" and the name of
 * the contact or group member it belongs to. JIDs nobody is known under stay as they are.
 */
class TextUtilsService(
    preferenceService: PreferenceService,
    handleProvider: HandleProvider,
    private val groupMemberRepository: GroupMemberRepository,
    private val contactRepository: ContactRepository,
    mediaHelper: MediaHelper,
    mpopService: MpopService
) {

    /** The text with every known mentioned JID replaced by "@" and its name. */
    fun formatText(text: CharSequence?): CharSequence {
        if (text.isNullOrEmpty()) return text ?: ""
        return JID_PATTERN.replace(text) { match ->
            nameForJid(match.value)?.let { "@$it" } ?: match.value
        }
    }

    /** The body of [message] as it reads in the conversation, "" when it has none. */
    fun getBodyText(message: Message2): String = formatText(message.body).toString()

    /** The one-line text a notification shows for [message]. */
    fun getPreviewText(message: Message2): String = getBodyText(message).replace('\n', ' ').trim()

    private fun nameForJid(jid: String): String? =
        contactRepository.findContactByJid(jid)?.friendlyName
            ?: groupMemberRepository.findMemberByJid(jid)?.displayName

    companion object {
        /** A JID as mentions carry it: "alice_at_corp.com@xmpp.host", without trailing punctuation. */
        private val JID_PATTERN = Regex("""[^\s@]+@[A-Za-z0-9.\-]*[A-Za-z0-9]""")
    }
}
