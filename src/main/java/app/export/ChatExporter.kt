/*
 * Writes chat messages to a CSV backup file with five columns: time, sender, receiver, text and
 * media. exportChat and exportMessages choose the group or direct path and resolve the chat name
 * that the file is created under. writeGroupExport and writeDirectExport share the header, the
 * column formatters and buildRow, and both skip group events. The two paths differ only in how
 * they fill the sender and receiver names.
 */
package app.export

import app.chat.JidHolder
import android.content.Context
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.messages.MessageRepository
import app.device.PreferenceService
import app.util3.JidUtils
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.GroupMemberDao
import com.fenvotor.saltim.db.Message2
import org.supercsv.cellprocessor.FmtDate
import org.supercsv.cellprocessor.Optional
import org.supercsv.cellprocessor.ift.CellProcessor
import org.supercsv.io.CsvListWriter
import org.supercsv.prefs.CsvPreference
import ui.isGroupEvent
import java.io.File
import java.io.FileWriter

class ChatExporter(
        private val context: Context,
        private val chatRepository: MessageRepository,
        private val contactRepository: ContactRepository,
        private val groupMemberRepository: GroupMemberRepository,
        private val jidUtils: JidUtils,
        private val preferenceService: PreferenceService,
        private val groupRepository: GroupRepository
) {
    /**
     * Group and broadcast jids load the group's messages and use its name. Other jids use the
     * contact's friendly name. A missing group, name or contact name throws through !!.
     */
    fun exportChat(jid: String): File {
        return if (jidUtils.isGroupOrBroadcast(jid)) {
            val group = groupRepository.findGroupByJid(jid)
            val groupName = group!!.name!!
            val messages = chatRepository.queryGroupMessages(jid)
            writeGroupExport(groupName, messages)
        } else {
            val messages = chatRepository.getMessagesForJid(jid)
            val contactName = contactRepository.getFriendlyName(jid)
            writeDirectExport(contactName!!, messages)
        }
    }

    fun exportMessages(messageIds: LongArray): File {
        val messages = chatRepository.getMessagesByIds(messageIds)
        // The first message alone picks the group or direct path and the chat name for the whole
        // set, so every id should belong to one chat.
        return if (messages[0].isGroupMessage) {
            val jid = messages[0].group_jid
            val group = groupRepository.findGroupByJid(jid)
            writeGroupExport(group!!.name!!, messages)
        } else {
            val jid = messages[0].related_jid
            val receiverName = contactRepository.getFriendlyName(jid)
            writeDirectExport(receiverName!!, messages)
        }
    }

    private fun writeGroupExport(groupName: String, messages: List<Message2>): File {
        val file = AttachmentUtils.createChatbackupFile(context, groupName, true)
        val colFormatters = createColumnFormatters()

        // use closes the writer and its FileWriter even when a write throws, so the content is
        // flushed before the file is returned.
        CsvListWriter(FileWriter(file!!.absolutePath), CsvPreference.STANDARD_PREFERENCE).use { writer ->
            // Header row
            writer.writeHeader(*csvHeader())

            for (message in messages) {
                // Exclude group events
                if (message.isGroupEvent()) {
                    continue
                }

                // The sender is resolved for each message because rows in a group can have
                // different senders.
                val senderName = getSenderName(message) ?: "unknown"
                val groupMembers = contactRepository.getMemberNames(message.group_jid)
                val receivers = if (message.isIncoming) {
                    // An incoming row lists the members plus the local user, minus the sender. For
                    // example, members A and B with sender A give B and the local name. An
                    // outgoing row lists the members as they are stored.
                    groupMembers + JidHolder.getDisplayName() - senderName
                } else {
                    groupMembers
                }

                writer.write(buildRow(message, senderName, receivers.joinToString(",")), colFormatters)
            }
        }

        return file
    }

    private fun writeDirectExport(receiverName: String, messages: List<Message2>): File {
        val file = AttachmentUtils.createChatbackupFile(context, receiverName, false)
        val colFormatters = createColumnFormatters()

        CsvListWriter(FileWriter(file!!.absolutePath), CsvPreference.STANDARD_PREFERENCE).use { writer ->
            // Header row
            writer.writeHeader(*csvHeader())

            for (message in messages) {
                // Exclude group events
                if (message.isGroupEvent()) {
                    continue
                }

                // Incoming rows name the local user as receiver and outgoing rows name the
                // contact. buildRow fills the sender column the opposite way.
                val receiver = if (message.isIncoming) {
                    JidHolder.getDisplayName()
                } else {
                    receiverName
                }

                writer.write(buildRow(message, receiverName, receiver), colFormatters)
            }
        }

        return file
    }

    /**
     * The values must stay in the same order as csvHeader and createColumnFormatters. The sender
     * is the local display name for outgoing messages and receiverName otherwise; callers pass the
     * other party in receiverName.
     */
    private fun buildRow(message: Message2, receiverName: String, receivers: String): List<*> {
        return listOf(
                message.createdTime,
                if (message.outgoing) JidHolder.getDisplayName() else receiverName,
                receivers,
                (if (!message.body.isNullOrEmpty()) message.body else {"  "})!!,
                (if (message.attachment != null) message.attachment.display_name else "  ")!!
        )
    }

    /**
     * Prefers a saved contact's friendly name. Only when there is no contact does it look up the
     * member matching both the group jid and the sender jid and return that member's nickname.
     * With no match it returns null.
     */
    private fun getSenderName(message: Message2): String? {
        val contact = contactRepository.findContactByJid(message.related_jid)
        if (contact == null) {
            val queryBuilder = groupMemberRepository.groupMemberDao.queryBuilder()
            queryBuilder.where(GroupMemberDao.Properties.Group_jid.eq(message.group_jid))
            queryBuilder.where(GroupMemberDao.Properties.Jid.eq(message.related_jid))
            val groupMember = queryBuilder.unique()

            if (groupMember != null) {
                return groupMember.nickname
            }
        }

        return contact?.friendlyName
    }

    private companion object {
        /**
         * FmtDate turns the creation time into day/month/year hours:minutes text. Optional lets a
         * null value pass unchanged in the other four columns.
         */
        private fun createColumnFormatters() = arrayOf<CellProcessor>(
                FmtDate("dd/MM/yyyy HH:mm"),
                Optional(),
                Optional(),
                Optional(),
                Optional()
        )

        private fun csvHeader() = arrayOf(
                "Date and time",
                "Sender",
                "Receiver",
                "Content",
                "Media"
        )
    }
}
