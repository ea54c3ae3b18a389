/*
 * Turns incoming group-action stanzas (forward, recording, screenshot) into saved notification
 * messages. process reads the action type and launches one coroutine per event on the app IO
 * scope. Each handler takes the peer path when the stanza lacks the "groupchat" extension in the
 * saltspace namespace, and the group path otherwise. On the peer path, a stanza from one of this
 * user's MPoP JIDs is saved with "You" to the conversation named by the meta extension's handle;
 * other senders are looked up as contacts. On the group path, the group is found by its JID and
 * the sender named through resolveDisplayName; an unknown contact or group drops the event without
 * saving.
 */
package app.xmpp.groupupdate

import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.messages.MessageRepository
import app.messaging.MpopService
import app.resources.ResourceService
import app.scope.AppIOScope
import app.groups.GroupStore
import app.xmpp.getGActionExtension
import app.xmpp.getGroupChatExtension
import app.xmpp.getMetaExtension
import app.xmpp.getSenderJid
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Group2
import kotlinx.coroutines.launch
import org.jivesoftware.smack.packet.Message
import fenvotor.com.saltim.R
import timber.log.Timber

/**
 * Processes incoming group-action events (forward, recording, screenshot) and
 * saves a matching notification message for the peer or group chat.
 */
class IncomingGroupUpdateHandler(
    private val appIOScope: AppIOScope,
    private val groupStore: GroupStore,
    private val contactRepository: ContactRepository,
    private val resourceService: ResourceService,
    private val mpopService: MpopService,
    private val nameResolver: GroupMemberRepository,
    private val notifier: MessageRepository
) {

    /**
     * Dispatches a group-action [message] to the appropriate handler based on its action type.
     */
    fun process(message: Message) {
        // Stanzas with no gaction extension, or one without a type, are ignored.
        val type = message.getGActionExtension()?.type ?: return
        // Unrecognized types do nothing. Each handler runs inside a launched coroutine, so process
        // returns before any notification is stored.
        when (type) {
            "forward" -> appIOScope.launch { handleForwardEvent(message) }
            "recording" -> appIOScope.launch { handleRecording(message) }
            "screenshot" -> appIOScope.launch { handleScreenshot(message) }
            else -> {}
        }
    }

    /**
     * Builds a forward notification whose wording depends on how many messages were forwarded. The
     * count defaults to 1 when the extension carries none.
     */
    suspend fun handleForwardEvent(message: Message) {
        var count = 1

        // If the count cannot be converted to an Int, the exception is only logged and count stays
        // 1, so the event still yields a singular notification.
        try {
            if (message.getGActionExtension()?.count != null) {
                count = message.getGActionExtension()!!.count.toInt()
            }
        } catch (e : Exception) {
            Timber.i("Failed to parse forward count")
        }

        if (!message.hasExtension("groupchat", "urn:xmpp:saltspace")) {

            // Forward sent from one of this user's own devices: the notification names "You" and
            // is stored under the meta handle instead of the sender JID.
            if (mpopService.isMPopEnabled() && mpopService.getMpopJids().contains(message.getSenderJid())) {
                val metaExt = message.getMetaExtension()
                var notification = SaltIMApplication.getInstance().getString(R.string.user_forwarded_message, "You")
                // Only counts above 1 switch to the plural string: count 3 gives the
                // multiple-messages text with "3", while 0 or 1 keep the singular text.
                if (count > 1) {
                    notification = SaltIMApplication.getInstance().getString(R.string.user_forwarded_multiple_messages, "You", count.toString())
                }
                // With no meta extension or handle nothing is saved, but the method still returns
                // here and skips the contact path.
                metaExt?.handle?.also {
                    notifier.saveIncomingMessage(null, notification, it)
                }
                return
            }

            val contactJid = message.getSenderJid()!!
            val contact = contactRepository.findContactByJid(contactJid)
            // A sender missing from the contact repository produces no notification.
            if (contact == null) return
            val name = contact.name!!
            var notification = resourceService.getString(R.string.user_forwarded_message, name)
            if (count > 1) {
                notification = resourceService.getString(R.string.user_forwarded_multiple_messages, name, count)
            }
            notifier.saveIncomingMessage(null, notification, contactJid)

            return
        } else {
            // Group path: a missing groupchat extension or an unknown group JID ends processing
            // silently.
            val groupChatExt = message.getGroupChatExtension() ?: return
            val groupId = groupChatExt.groupJid
            val group = groupStore.groupDao.getGroupByJid(groupId)
            if (group == null) {
                return
            }
            // The name comes from group membership first, then the contact list, then the
            // own-device check; see resolveDisplayName.
            val name = resolveDisplayName(group, message.getSenderJid())
            var notification = resourceService.getString(R.string.user_forwarded_message, name)
            if (count > 1) {
                notification = resourceService.getString(R.string.user_forwarded_multiple_messages, name, count)
            }
            // Saved with the group, so the notification lands in the group conversation and is
            // attributed to the sender JID.
            notifier.saveIncomingMessage(group, notification, message.getSenderJid()!!)
        }

    }

    /**
     * Handles a recording event, either for a group chat or a peer chat.
     *
     * @param message The received message
     */
    suspend fun handleRecording(message: Message) {
        if (!message.hasExtension("groupchat", "urn:xmpp:saltspace")) {

            // Same own-device shortcut as for forwards, using the recording string with "You".
            if (mpopService.isMPopEnabled() && mpopService.getMpopJids().contains(message.getSenderJid())) {
                // Sent from one of this user's own devices
                val metaExt = message.getMetaExtension()
                metaExt?.handle?.also {
                    notifier.saveIncomingMessage(null, SaltIMApplication.getInstance().getString(R.string.icn_recording, "You"), it)
                }

                return
            }

            // Get peer contact
            val contactJid = message.getSenderJid()!!
            val contact = contactRepository.findContactByJid(contactJid)
            if (contact == null) {
                return
            }

            // A null or empty contact name falls back to the contact's JID.
            var name = if ((contact.name == null) || (contact.name as String).isEmpty()) {
                contact.jid!!
            } else {
                contact.name!!
            }

            // If the resolved name equals this app's own XMPP JID, the localized "you" string is
            // shown instead.
            if (name == SaltIMApplication.AppHelper.xmppJid) {
                name = SaltIMApplication.getInstance().getString(R.string.you)
            }
            val notification = SaltIMApplication.getInstance()
                .getString(R.string.icn_recording, name)

            notifier.saveIncomingMessage(null, notification, contact.jid)

            return
        } else {
            val groupChat = message.getGroupChatExtension()
            // Get jid
            val group = groupStore.groupDao.getGroupByJid(groupChat?.groupJid?.stripDomain() ?: return)
            if (group == null) {
                return
            }

            // The display name for the message
            val contactJid = message.getSenderJid()
            val contact = notifier.contactRepository.findContactByJid(contactJid)

            // Without a contact or a non-empty contact name, the raw sender JID is used as the
            // display name.
            val name = if (contact == null ||
                contact.name.isNullOrEmpty()
            ) {
                contactJid
            }
            else contact.name

            // A notification is only stored when the stanza has a sender JID to attribute it to.
            if (contactJid != null) {
                val notification = SaltIMApplication.getInstance().getString(
                    R.string.icn_recording, name
                )
                notifier
                    .saveIncomingMessage(group, notification, contactJid)
            }

        }


    }

    /**
     * Strips the domain from a JID string.
     *
     * @receiver The JID string, or `null`.
     * @return The local part of the JID, or the original string if it contains no "@".
     */
    private fun String?.stripDomain(): String? {
        // Null, empty, the literal text "null", or a value with no "@" are returned unchanged;
        // otherwise everything before the first "@" is kept, e.g. "alice@host/res" gives "alice".
        if (this.isNullOrEmpty() || this == "null" || !this.contains("@")) {
            return this
        }
        return this.substring(0, this.indexOf("@"))
    }

    /**
     * Handles a screenshot event, either for a group chat or a peer chat.
     *
     * @param message The received message
     */
    suspend fun handleScreenshot(message: Message) {

        val gActionExtension = message.getGActionExtension()
        // Chooses between the peer and group branches below, using the same rule as the other
        // handlers.
        val isGroup = message.hasExtension("groupchat", "urn:xmpp:saltspace")


        if (!isGroup) {

            // Own-device screenshot: uses the dedicated "you" screenshot string, which takes no
            // name argument.
            if (mpopService.isMPopEnabled() && mpopService.getMpopJids().contains(message.getSenderJid())) {
                // Sent from one of this user's own devices
                val metaExt = message.getMetaExtension()
                metaExt?.handle?.also {
                    notifier.saveIncomingMessage(null, SaltIMApplication.getInstance().getString(R.string.icn_screenshot_you), it)
                }

                return
            }

            // Get peer contact
            val contactJid = message.getSenderJid()!!
            val contact = contactRepository.findContactByJid(contactJid)
            if (contact == null) {
                return
            }

            // Same name fallback as in handleRecording: an empty or null name becomes the
            // contact's JID.
            val name = if ((contact.name == null) || (contact.name as String).isEmpty()) {
                contact.jid!!
            } else {
                contact.name!!
            }

            // A contact whose resolved name equals the app's own JID gets the "you" screenshot
            // text. Any other contact gets the text naming them.
            if (name == SaltIMApplication.AppHelper.xmppJid) {
                val notification = SaltIMApplication.getInstance().getString(R.string.icn_screenshot_you)
                notifier.saveIncomingMessage(null, notification, contact.jid)
            } else {
                val notification = SaltIMApplication.getInstance().getString(R.string.icn_screenshot_other_user, name)
                notifier.saveIncomingMessage(null, notification, contact.jid)
            }

            return
        } else {
            val groupChat = message.getGroupChatExtension()
            // Get jid
            val group = groupStore.groupDao.getGroupByJid(groupChat?.groupJid?.stripDomain() ?: return)
            if (group == null) {
                return
            }

            // The display name for the message
            val contactJid = message.getSenderJid()
            // resolveDisplayName accepts a null JID and returns at least the "unknown" string. The
            // save below still requires a non-null JID.
            val name = resolveDisplayName(group, contactJid)

            if (contactJid != null) {
                val notification = SaltIMApplication.getInstance().getString(R.string.icn_screenshot_other_user, name)
                notifier.saveIncomingMessage(group,
                    notification, contactJid)
            }

        }


    }

    /**
     * Resolves the display name for a message sender JID within a group context.
     *
     * @param group The group the message belongs to.
     * @param contactEntityBareJid The sender's entity bare JID.
     * @return The display name to show; "You" for own JIDs, "Unknown" if unresolvable.
     */
    private fun resolveDisplayName(group: Group2, contactEntityBareJid: String?): String {
        // Starts from the localized "unknown" string and overwrites it in priority order: group
        // member display name, then a non-empty contact name, then "you" if the JID is one of this
        // user's MPoP JIDs. For example, a non-member with no contact entry and a foreign JID
        // stays "unknown".
        var name = SaltIMApplication.getInstance().getString(R.string.unknown)
        val member = nameResolver.findMemberByGroupAndJid(group.jid, contactEntityBareJid)
        if (member != null) {
            name = member.displayName
        } else {
            val contact = contactRepository.findContactByJid(contactEntityBareJid)
            if (contact != null && contact.name != null && contact.name!!.isNotEmpty()) {
                name = contact.name as String
            } else if (mpopService.getMpopJids().contains(contactEntityBareJid)) {
                name = SaltIMApplication.getInstance().getString(R.string.you)
            }
        }
        return name
    }

}
