/*
 * Handles a click in one of two activities, chosen by kind. With 0 it forwards the selected
 * messages to each selected contact from ForwardContactSelectorActivity. Any other value shows the
 * dialog of FindMessageByIDActivity. Ordinary messages are looked up and sent inside a coroutine
 * in the view model's IO scope. Each recipient gets its own MessageContentBuilder, and attachments
 * are decrypted to a temporary file and reattached. After the loop, one forwarded notification
 * goes out for the last message's chat. Broadcast messages are loaded through the broadcast DAO
 * and sent synchronously on the click thread. Both forward paths end by finishing the activity
 * without waiting for the coroutine.
 */
package ui.forward

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivityViewModel
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity
import app.events.BroadcastEvents.MessageContent.MessageContentBuilder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ui.hasAttachment

/**
 * kind is compared only with 0. Any other value takes the find-message branch.
 */
class ActivityClickListener constructor(private val activity: AppCompatActivity, private val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            // forward the selected messages
            0 -> {
                // Throws ClassCastException if kind is 0 but the activity is a different type.
                val forwardCVSA = activity as ForwardContactSelectorActivity


                // Clears the send button's listener so further taps cannot start a second forward
                // of the same messages.
                forwardCVSA.sendFab.setOnClickListener(null)
                if (!forwardCVSA.isBroadcast) {
                    val viewModel = forwardCVSA.viewModel

                    // toList takes a snapshot, so the coroutine is unaffected by later changes to
                    // messageIds.
                    val msgIds = forwardCVSA.messageIds.toList()
                    // The contacts are copied for the same reason.
                    val jids = ArrayList(forwardCVSA.chatAdapter.selectedContacts)

                    // The code after this launch block, including setResult and finish, runs
                    // without waiting for the sends.
                    viewModel.appIOScope.launch {

                        var attachmentCount = 0
                        for (msgId in msgIds) {

                            // Ids with no stored message are skipped silently. The !! throws if
                            // the repository is null.
                            val message = viewModel.messageRepository!!.findMessage(msgId) ?: continue

                            /**
                             * For every item in selected, send all messages
                             */
                            for (recipientJid in jids) {
                                // Assemble builder
                                val builder = MessageContentBuilder().also {
                                    // A new builder per recipient keeps file fields set for one
                                    // recipient from carrying over to the next.
                                    it.isForwarded = true
                                    it.body = message.body
                                    it.setRecipient(recipientJid)
                                }

                                // Add attachment if attachment in message
                                if (message.hasAttachment()) {
                                    // Delay between attachment sends
                                    if (attachmentCount > 0) {
                                        // attachmentCount spans all messages and recipients. For
                                        // example, one attachment forwarded to three contacts is
                                        // sent at about 0 s, then after 1 s, then after another 1
                                        // s.
                                        delay(1000)
                                    }

                                    val attachment = message.attachment
                                    // If decryption returns null, nothing at all is sent to this
                                    // recipient for this message.
                                    val decryptedFile = viewModel.fileService.decryptAttachmentToTemp(attachment, "")

                                    if (decryptedFile != null) {
                                        val body = message.body ?: ""

                                        val thumb = message.attachment.thumbnail_data
                                        // The stored MIME type is preferred. Only when it is null
                                        // is the type derived from the decrypted file's URI.
                                        val mimeType = attachment.mime ?: viewModel.attachmentService.getMimeTypeFromUri(Uri.fromFile(decryptedFile))
                                        // The result is a Base64 thumbnail, or null when the data
                                        // is missing or zero-length.
                                        val thumbnail = thumb?.let {
                                            if (it.isNotEmpty()) {
                                                viewModel.attachmentService.bytesToBase64(it)
                                            } else {
                                                // leave null
                                                null
                                            }
                                        }

                                        // The recipient jid is passed into the attachment as well
                                        // as set on the builder.
                                        val attachmentToSend = AttachmentEx(
                                            recipientJid,
                                            attachment.key,
                                            null,
                                            mimeType,
                                            0,
                                            thumbnail,
                                            attachment.display_name
                                        )

                                        builder.let {
                                            // Replaces the body set earlier, turning a null
                                            // message body into an empty string for file sends.
                                            it.body = body
                                            it.fileUri = Uri.fromFile(decryptedFile)
                                            it.filePath = decryptedFile.absolutePath
                                            it.fileName = attachment.display_name
                                            it.mimeType = mimeType
                                            it.attachment = attachmentToSend
                                        }
                                        viewModel.send(builder)
                                    }
                                    // Counted even when decryption failed, so the next attachment
                                    // still waits one second.
                                    attachmentCount++
                                } else {
                                    viewModel.send(builder)
                                }
                            }
                        }


                        // Guards last(), which throws on an empty list.
                        if (msgIds.isNotEmpty()) {
                            val lastMessageId = msgIds.last().toLong()
                            // Only the last selected message decides which chat is notified.
                            val lastMessage = viewModel.messageRepository!!.findMessage(lastMessageId)

                            lastMessage?.let {

                                if (it.isGroupMessage()) {

                                    viewModel.groupRepository!!.getGroup(lastMessage.group_jid)?.let {
                                        // The count is the number of selected ids, including any
                                        // skipped as missing or failed to decrypt.
                                        ForwardContactSelectorActivityViewModel.notifyForwarded(viewModel, it.jid, msgIds.size)
                                    }

                                } else {
                                    // For a non-group message, the message's related_jid is passed
                                    // as the chat.
                                    ForwardContactSelectorActivityViewModel.notifyForwarded(viewModel, it.related_jid, msgIds.size)
                                }
                            }
                        }

                    }
                    val data = Intent()
                    // Only the first selected contact is returned. This throws
                    // IndexOutOfBoundsException if none are selected.
                    data.putExtra("EXTRA_FORWARDED_TO_JID", ArrayList<String>(forwardCVSA.chatAdapter.selectedContacts)[0])
                    forwardCVSA.setResult(Activity.RESULT_OK, data)
                } else { // broadcast
                    val viewModel = forwardCVSA.viewModel

                    // No copy is taken here, since this loop finishes before the click handler
                    // returns.
                    val msgIds = forwardCVSA.messageIds
                    val jids = ArrayList(forwardCVSA.chatAdapter.selectedContacts)


                    /**
                     * For every item in selected, send all messages
                     */
                    for (messageId in msgIds) {

                        val messageDao = DatabaseManager.getBroadcastMessageDao()
                        val qb = messageDao.queryBuilder()
                        qb.where(BroadcastMessageDao.Properties.Id.eq(messageId))
                        // unique() yields null when no row has this id. The !! on the next access
                        // then throws.
                        val message = qb.unique() as BroadcastMessage?

                        for (recipientJid in jids) {
                            // Assemble builder
                            val group = viewModel.groupRepository!!.getGroup(message!!.groupJid)
                            // The group is looked up again for every recipient, only to fill in
                            // the group name.
                            val builder = MessageContentBuilder().also {
                                // The broadcast's titles are used as the body, along with the
                                // original sender's jid and name.
                                it.body = message.titlesAsBody
                                it.isForwarded = true
                                it.senderJid = message.sender
                                it.senderName = message.sender_name
                                it.groupName = group?.name
                                it.setRecipient(recipientJid)
                            }

                            // Add attachment if attachment in message
                            if (message.hasAttachment()) {

                                val attachmentId = message.attachment_id.toLong()
                                // If no attachment row is found, the message is still sent below
                                // as text only.
                                val attachment = viewModel.attachmentRepository!!.getAttachment(attachmentId)

                                attachment?.let {

                                    val decryptedFile = viewModel.fileService.decryptAttachmentToTemp(it, "")

                                    val thumb = it.thumbnail_data
                                    val thumbnail = thumb?.let {
                                        if (it.isNotEmpty()) {
                                            viewModel.attachmentService.bytesToBase64(it)
                                        } else {
                                            // leave null
                                            null
                                        }
                                    }

                                    val attachmentToSend = AttachmentEx(
                                        recipientJid,
                                        it.key,
                                        null,
                                        it.mime,
                                        0,
                                        thumbnail,
                                        it.display_name
                                    )

                                    // Unlike the ordinary path, a failed decryption still sends
                                    // the message, just without file fields. There is also no
                                    // delay between attachment sends here.
                                    if (decryptedFile != null) builder.let { target ->
                                        target.fileUri = Uri.fromFile(decryptedFile)
                                        target.fileName = it.display_name
                                        target.filePath = decryptedFile?.absolutePath
                                        target.mimeType = it.mime
                                        target.attachment = attachmentToSend
                                    }

                                }
                            }

                            // Sends once per recipient, whatever the attachment outcome.
                            viewModel.send(builder)
                        }
                    }
                }

                // For ordinary messages this can run before any send in the coroutine has
                // finished.
                forwardCVSA.finish()
            }

            // show the find-message dialog
            else -> {
                // Throws ClassCastException for another activity type. A null dialog means nothing
                // is shown.
                val findMsgA = activity as FindMessageByIDActivity
                findMsgA.dialog?.show()
            }
        }


    }
}
