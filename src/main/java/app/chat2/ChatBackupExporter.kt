/*
 * Exports one chat's messages to a CSV file and returns that file, or null when writing fails.
 * When RecipientResolver.isPlainJid holds for the jid, the chat is handled as a group: its name
 * and messages come from the group and message repositories. Otherwise it is handled as a direct
 * chat: its messages come straight from the message DAO and its name from the contact. Each
 * non-event message becomes one row. The sender name is the contact's friendly name, else for
 * groups the member's nickname, else "unknown", and outgoing messages always show "You".
 */
package app.chat2

import android.content.Context
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.files.TextUtilsService
import app.groupchat.RecipientResolver
import app.messages.MessageRepository
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.GroupMemberDao
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import org.supercsv.cellprocessor.FmtDate
import org.supercsv.cellprocessor.Optional
import org.supercsv.cellprocessor.ift.CellProcessor
import org.supercsv.io.CsvListWriter
import org.supercsv.prefs.CsvPreference
import timber.log.Timber
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Arrays

class ChatBackupExporter(val textUtilsService: TextUtilsService, val messageRepository: MessageRepository, val groupRepository: GroupRepository, val groupChatService: RecipientResolver, val contactService: ContactRepository) {
    fun exportChat(context: Context, relatedJid: String?): File? {
        // Throws NullPointerException on a null jid, so everything below can treat it as non-null.
        relatedJid!!
        // The same plain-jid test is repeated when the file is created, so naming and query choice
        // always agree.
        val isMultiUserChat = RecipientResolver.isPlainJid(relatedJid)
        val chatName: String?
        val chatItems: MutableList<Message2>
        if (isMultiUserChat) {
            chatName = groupRepository.findGroupByJid(relatedJid)?.name
            chatItems = messageRepository.queryGroupMessages(relatedJid)
        } else {
            // direct chat: messages with this contact that belong to no group
            chatItems = DatabaseManager.getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Related_jid.eq(relatedJid))
                    .where(MessageDao.Properties.Group_jid.isNull())
                    .list()
            // A direct chat needs a stored contact, because !! throws when none is found; in the
            // group branch chatName is simply null if no group matches.
            chatName = contactService.findContactByJid(relatedJid)!!.friendlyName
        }
        val lFile = AttachmentUtils.createChatbackupFile(context, chatName, RecipientResolver.isPlainJid(relatedJid))
        val header = arrayOf("created_date", "created_time", "name", "body", "attachment")
        // Processors line up with the header by position. The two FmtDate cells format the same
        // created_time twice, once as day/month/year and once as 24-hour hour:minute. Optional
        // lets the remaining cells pass through unchanged.
        val columnFormatters = arrayOf<CellProcessor>(FmtDate("dd/MM/yyyy"), FmtDate("HH:mm"), Optional(), Optional(),
                Optional())
        try {
            val writer = FileWriter(lFile.absolutePath)
            // use closes the CSV writer when the block ends, including on an exception; a failure
            // to open the FileWriter is caught by the handler below.
            CsvListWriter(writer, CsvPreference.STANDARD_PREFERENCE).use { csvWriter ->
                // header row: write the column names
                csvWriter.writeHeader(*Arrays.copyOf(header, 5));
                for (message in chatItems) {
                    if (message.group_event) {
                        // ignore group events
                        continue;
                    }
                    // The lookup uses each message's related_jid, so in a group every row resolves
                    // its own sender.
                    val contact = contactService.findContactByJid(message.related_jid)
                    var name = "unknown"
                    if (contact == null) {
                        Timber.v("Could not load contact for: ${message.related_jid} with body: ${message.body}")

                        // Only group chats fall back to the member table; an unknown direct sender
                        // stays "unknown".
                        if (RecipientResolver.isPlainJid(relatedJid)) {
                            // look up the message sender if this is a group
                            val gm: GroupMember? = DatabaseManager.getGroupMemberDao().queryBuilder().where(GroupMemberDao.Properties.Group_jid.eq(messageRepository.getGroupByJid(message.group_jid)!!.jid),
                                    GroupMemberDao.Properties.Jid.eq(message.related_jid)).unique()
                            // An empty nickname is ignored and the name stays "unknown".
                            if (gm != null && gm.nickname.length > 0) {
                                name = gm.nickname
                            }
                        }
                    } else {
                        name = contact.friendlyName
                    }

                    val recordLine = arrayOf(message.created_time, message.created_time,
                            if (message.outgoing) "You" else name, textUtilsService.getBodyText(message).ifEmpty { " " }, if (message.attachment == null) " " else "Media omitted")
                    csvWriter.write(listOf(*recordLine), columnFormatters);
                }
            }
        } catch (e: IOException) {
            // On failure no file is returned.
            Timber.e("Failed to output message during backup: $e")
            // Only IOException is handled here, and a partly written file is left on disk.
            return null
        }
        return lFile;
    }

}
