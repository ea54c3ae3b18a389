/*
 * Message2 helpers for display: a burn-delay label, checks on body, attachment and group-event
 * flags, and conversion to a status item filled in from the contact, group and member
 * repositories.
 */
package ui

import android.content.Context
import app.messagestatus.MessageStatusDisplayItem
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Message2
import java.io.File
import fenvotor.com.saltim.R

fun Message2.burnDelayLabel(context: Context): String {
    val delay = context.getString(R.string.settings_auto_burn)
    val labels = context.resources.getStringArray(R.array.burn_settings_name)
    // Only these five burn_delay values map to entries 1 to 5 of burn_settings_name, which must
    // therefore hold at least six entries. Any other value, such as 0, gets the none string, and
    // the result reads as the setting name, a colon, then the label.
    return when (burn_delay) {
        1800 -> "$delay: ${labels[1]}"
        3600 -> "$delay: ${labels[2]}"
        86400 -> "$delay: ${labels[3]}"
        172800 -> "$delay: ${labels[4]}"
        432000 -> "$delay: ${labels[5]}"
        else -> "$delay: ${context.getString(R.string.none)}"
    }
}

fun Message2.hasAttachment(): Boolean {
    return attachment != null
}

fun Message2.hasBody(): Boolean {
    val body = body
    // False for both a null body and an empty one.
    return body.isNullOrEmpty().not()
}

fun Message2.attachmentFileExists(): Boolean {
    val filepath = attachment.local_path
    var fileExists = false
    // A null or empty path counts as missing without touching the file system.
    if (!(filepath.isNullOrEmpty())) {
        fileExists = File(filepath).exists()
    }
    return fileExists
}

fun Message2.isGroupEvent(): Boolean {
    // A null flag counts as not a group event.
    return group_event != null && group_event == true
}

fun Message2.sameRelatedContact(other: Message2): Boolean {
    // Two repository lookups are compared with ==, so messages with different jids still match
    // when they resolve to equal contacts.
    val sameContact =
        SaltIMApplication.AppHelper.getInstance().contactRepository.findContactByJid(this.related_jid) ==
            SaltIMApplication.AppHelper.getInstance().contactRepository.findContactByJid(other.related_jid)
    return sameContact
}

fun Message2.toMessageItem(): MessageStatusDisplayItem {
    val groupRepo = SaltIMApplication.AppHelper.getInstance().groupRepository
    val group = groupRepo.findGroupByJid(group_jid)
    // group?.jid passes null when group_jid finds no group, and the result is copied into a new
    // mutable list below.
    val members =
        SaltIMApplication.AppHelper.getInstance().groupMemberRepository.getGroupMembers(group?.jid)
    return MessageStatusDisplayItem(
        isIncoming = this.isIncoming,
        contact =
            SaltIMApplication.AppHelper.getInstance().contactRepository.findContactByJid(
                related_jid,
            ),
        group = group,
        groupMembers = members.toMutableList(),
        sentTime = this.sent_time,
        deliveredTime = this.delivered_time,
        readTime = this.read_time,
        createdTime = this.created_time,
        jid = this.related_jid,
    )
}
