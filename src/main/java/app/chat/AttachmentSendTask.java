/*
 * Uploads an attachment file on a worker thread, then either rolls back or completes the chat send
 * for it. A failed upload clears the message's encoding time, marks the attachment unsent, drops
 * the correlation id from the sender's uploading set and posts a database message event. A
 * successful upload stores the slot URL and queues video thumbnail work. Then, only when the
 * message is found by packet id, it saves the message, sends each unsent message sharing its
 * correlation id, and finally sends the original stanza; otherwise it deletes the attachment row.
 * The message, extension, stanza and recipients all come from the UploadSlotListener that built
 * this task.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fenvotor.saltim.attachments.AttachmentEvents;
import com.fenvotor.saltim.attachments.AttachmentEx;
import com.fenvotor.saltim.attachments.AttachmentUtils;
import com.fenvotor.saltim.db.Attachment;
import com.fenvotor.saltim.db.DatabaseManager;
import com.fenvotor.saltim.db.Message2;
import com.fenvotor.saltim.workers.VideoThumbnailWorker;
import app.files.FileService;
import app.messages.MessageRepository;
import app.xmpp.MessageExtensions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;

import timber.log.Timber;

public final class AttachmentSendTask implements Runnable {
    /**
     * Listener that created this task; the success path reads its packet, attachment,
     * attachmentEx, message and recipients, and its owner is the MessageSender used throughout.
     */
    public final UploadSlotListener owner;
    /**
     * Used as the upload id and rolled back on failure; UploadSlotListener passes its own packet
     * here, so when built there this is the same object as owner.packet.
     */
    public final Message2 packetMessage;
    public final File file;
    public final long fileSize;
    public final String mimeType;
    /**
     * Token handed to FileService.uploadFile together with the file.
     */
    public final String token;
    /**
     * URL of the granted slot, written onto the attachment and the extension after a successful
     * upload.
     */
    public final String url;
    public final Attachment attachment;

    public AttachmentSendTask(UploadSlotListener owner, Message2 packetMessage, File file, long fileSize,
                              String mimeType, String token, String url, Attachment attachment) {
        this.owner = owner;
        this.packetMessage = packetMessage;
        this.file = file;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.token = token;
        this.url = url;
        this.attachment = attachment;
    }

    /**
     * Try to upload file. If it's successful, create and send the appropriate Messages.
     * If it fails, reset the sending state.
     */
    @Override
    public final void run() {
        MessageSender sender = this.owner.owner;

        // perform the upload
        boolean uploadSuccessful = FileService.uploadFile(this.packetMessage.getPacket_id(),
                this.file, this.fileSize, this.mimeType, this.token);

        Message2 message = this.owner.packet;
        if (!uploadSuccessful) {
            // on failure, reset the sending state in the database
            Message2 failedMessage = this.packetMessage;
            failedMessage.setEncoding_time(null);
            failedMessage.update();
            Attachment failedAttachment = this.attachment;
            // The unsent flag is only set in memory here; the DAO update below persists it, after
            // the uploading id is dropped.
            failedAttachment.setSending_or_sent(false);
            // if this message has a correlation id, drop it from the uploading ids
            if (failedMessage.getCorrelation_id() != null) {
                sender.removeUploadingId(failedMessage);
            }

            DatabaseManager.getAttachmentDao().update(failedAttachment);
            Timber.v("[BEN] File upload failed");

            // post the message event
            app.messaging.MessageSender.postDbMessageEvent(message);
        } else {
            Timber.i("Successful upload, packetId: %s", message.getPacket_id());

            Attachment uploadedAttachment = this.owner.attachment;
            // Only video attachments queue thumbnail work. KEEP with the fixed name
            // "updateThumbnails" drops a new request while an earlier one of that name is still
            // pending or running, so back-to-back video uploads share one job.
            if (sender.getFileService().isVideoMime(uploadedAttachment.getMime())) {
                OneTimeWorkRequest request =
                        new OneTimeWorkRequest.Builder(VideoThumbnailWorker.class).build();
                WorkManager.getInstance()
                        .beginUniqueWork("updateThumbnails",
                                ExistingWorkPolicy.KEEP, request)
                        .enqueue();
            }

            // The URL and sent flag go onto the attachment before the lookup, so the database
            // updates below save them with the message.
            uploadedAttachment.setUrl(this.url);
            uploadedAttachment.setSending_or_sent(true);
            message.setAttachment(uploadedAttachment);

            MessageRepository repository = sender.getMessageRepository();
            boolean exists;
            // The looked-up message is discarded; only whether the call throws matters, and any
            // exception, including one for a null packet id, is taken to mean the message is
            // absent.
            try {
                // load the message by packet id from the database
                repository.findFirstByPacketId(message.getPacket_id());
                exists = true;
            } catch (Exception e) {
                if (message.getPacket_id() != null) {
                    Timber.i("Message doesn't exist with packet id: %s",
                            message.getPacket_id());
                } else {
                    Timber.i("Tried to check if a message existed with null packetId");
                }

                exists = false;
            }

            // if the message exists in the DB, continue, otherwise remove the attachment
            if (exists) {
                // The attachment row is saved before the message that refers to it.
                DatabaseManager.getAttachmentDao().update(uploadedAttachment);
                message.update();

                AttachmentEx attachmentEx = this.owner.attachmentEx;
                attachmentEx.setUrl(this.url);
                // The original stanza gains the URL-bearing extension now but is sent only after
                // the correlated messages.
                Message outgoing = this.owner.message;
                outgoing.addExtension(attachmentEx);

                EventBus.getDefault().post(new AttachmentEvents.AttachmentUploaded(message));

                AttachmentEvents.AttachmentUploaded uploaded =
                        new AttachmentEvents.AttachmentUploaded(message);
                // This list is shared with the listener, so recipients removed in the loop stay
                // removed for later passes.
                List recipients = this.owner.recipients;
                // This is the same message posted in the event above, read back from the new event
                // object.
                Message2 uploadedMessage = uploaded.getMessage();

                // iterate over the found messages and send them all
                try {
                    Timber.i("[BEN] Sending other messages as attachment has uploaded");
                    Timber.i("[MSG-TRACK][" + uploaded.getMessage().getPacket_id() + "] attachment uploaded so it's time to send the other correlated messages with correlation Id: " + uploaded.getMessage().getCorrelation_id());

                    // The result includes the uploaded message itself; the id check below skips it
                    // because it is sent separately after the loop.
                    List correlatedMessages = repository.getByCorrelationId(uploadedMessage.getCorrelation_id());
                    Timber.i("[MSG-TRACK] we found " + correlatedMessages.size() + " messages for correlationId: " + uploadedMessage.getCorrelation_id());

                    for (Object item : correlatedMessages) {
                        app.messaging.MessageSender router = sender.getMessageSender();
                        Message2 correlated = (Message2) item;
                        // if the ids are the same or it's already sent, do nothing
                        if (!correlated.getId().equals(uploadedMessage.getId()) && !correlated.isSent()) {
                            Timber.i("[MSG-TRACK][" + uploadedMessage.getCorrelation_id() + " Updating msg with packetId: " + correlated.getPacket_id() + " with attachment extension for sending");

                            // update the attachment
                            Attachment sharedAttachment = uploadedMessage.getAttachment();
                            // Each correlated message points at the same Attachment object and
                            // stores it before its stanza is built.
                            correlated.setAttachment(uploadedMessage.getAttachment());
                            correlated.update();

                            // With no thumbnail bytes the bitmap is null, and that null is what
                            // goes to bitmapToBase64.
                            Bitmap thumbnail = sharedAttachment.getThumbnail_data() != null
                                    ? BitmapFactory.decodeByteArray(sharedAttachment.getThumbnail_data(), 0,
                                    sharedAttachment.getThumbnail_data().length) : null;

                            // Addressed to the correlated message's related JID, but carries the
                            // shared attachment's key, URL, mime, size and display name.
                            AttachmentEx extension = new AttachmentEx(correlated.getRelated_jid(), sharedAttachment.getKey(), sharedAttachment.getUrl(), sharedAttachment.getMime(), sharedAttachment.getSize().intValue(), AttachmentUtils.bitmapToBase64(thumbnail), sharedAttachment.getDisplay_name());

                            Message smackMessage = repository.toSmackMessage(correlated);
                            smackMessage.addExtension(extension);

                            ArrayList mpopJids = router.getMpopJids();
                            // With MPOP on, recipients found in the MPOP JID list are removed
                            // before the addresses extension is added; for example, recipients [a,
                            // b, c] with MPOP JIDs [b] leave [a, c].
                            if (router.isMpopEnabled()) {
                                recipients.removeIf(new ContainsPredicate(mpopJids));
                                MessageExtensions.addAddressesExtension(smackMessage, recipients);
                            }

                            // The meta extension gets the correlation id, this device's id and the
                            // correlated message's critical flag.
                            MessageExtensions.addMetaExtension(smackMessage, correlated.getCorrelation_id(), sender.getPreferenceService().getDeviceId(), correlated.getCritical());

                            // if the message has been edited, add the edited time
                            if (uploadedMessage.getEdited()) {
                                // The edited time comes from the uploaded message, not from the
                                // correlated one.
                                MessageExtensions.addEditedTimeExtension(uploadedMessage.getEditedTime(), smackMessage);
                            }
                            Timber.i("[MSG-TRACK][" + uploadedMessage.getCorrelation_id() + " Sending msg with packetId: " + correlated.getPacket_id() + " to " + smackMessage.getTo());

                            // send the message
                            router.sendOutgoingMessage(smackMessage);
                        }
                    }
                } finally {
                    // Runs even when building or sending a correlated message throws, so on this
                    // path the correlation id always leaves the uploading set.
                    sender.removeUploadingId(uploadedMessage);
                }

                // send the uploaded message now
                sender.getMessageSender().sendOutgoingMessage(outgoing);
                // Returning skips the delete below, which is reached only when the lookup threw.
                return;
            }

            // The message is not in the database, so its attachment row is removed and nothing is
            // sent.
            DatabaseManager.getAttachmentDao().delete(uploadedAttachment);
        }
    }
}
