/*
 * Runs once an upload slot is granted and receives the PUT target and the download URL. It uploads
 * the file, writes the URL onto the attachment record and onto every message stored under the
 * packet ID, then adds the encrypted attachment description to the stanza and sends it. Each
 * branch returns control to the handler, either by clearing processing and calling
 * processNextMessage or through finishSending.
 */
package app.velvator

import app.files.FileService
import app.messaging.OlmEncryptor
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Message2
import java.io.File
import java.util.Date
import org.jivesoftware.smack.packet.Message
import timber.log.Timber

class AttachmentUploadSuccess(
    private val handler: OutgoingVelvatorHandler,
    private val message: Message2,
    private val file: File,
    private val fileSize: Long,
    private val attachment: Attachment,
    private val stanza: Message,
    private val attachmentInfo: AttachmentEx,
    private val encryptionKey: String
) : (String, String) -> Unit {
    /**
     * put is only the upload target, while url is what gets stored in the record and carried in
     * the extension.
     */
    override fun invoke(put: String, url: String) {
        // Upload file
        if (FileService.uploadFile(message.packet_id, file, fileSize, attachment.mime, put)) {
            // Update existing record
            val existingAttachment = handler.attachmentRepository.loadAttachment(attachment.id)
            existingAttachment?.url = url
            existingAttachment?.sending_or_sent = true

            Timber.i("Successfully uploaded attachment: %s", attachment.id)

            // Update message object
            val messages = handler.messageRepository.getAllByPacketId(message.packet_id)
            // If no message is stored under this packet ID, nothing is sent: the attachment record
            // is deleted and the queue moves on.
            if (!messages.isEmpty()) {

                // Save attachment
                existingAttachment?.let { handler.attachmentRepository.updateAttachment(it) }

                // Update message
                messages.forEach { msg ->
                    msg.attachment = existingAttachment
                    msg.encoding_time = Date()
                    handler.messageRepository.saveMessage(msg)
                }

                // Add attachment XMPP x-element to message
                attachmentInfo.url = url
                attachmentInfo.filename = existingAttachment!!.display_name

                // Encrypt the attachment definition
                attachmentInfo.jsonString = OlmEncryptor.encryptWithPassword(
                    attachmentInfo.jsonString, encryptionKey
                )

                // The JSON has been replaced by its password-encrypted form, so the extension
                // carries the encrypted string.
                stanza.addExtension(attachmentInfo)

                // Notify that the attachment is uploaded
                handler.eventBusService.post(AttachmentEvents.AttachmentUploaded(messages.last()))

                // Send the message
                handler.mailerService.sendStanza(stanza)

                //Continue processing
                handler.processing = false
                // Both branches clear processing before they ask the handler for the next message.
                handler.processNextMessage()
            } else {
                // No messages remain for this attachment, so remove its record from the DB
                if (existingAttachment != null)
                    handler.attachmentRepository.attachmentDao.delete(existingAttachment)

                //Continue processing
                handler.processing = false
                handler.processNextMessage()
            }
        } else {
            // Log failure
            Timber.v("File upload failed after slot was granted")

            // A failed upload here takes the same path as AttachmentUploadFailure.
            handler.finishSending(message, attachment)
        }
    }
}
