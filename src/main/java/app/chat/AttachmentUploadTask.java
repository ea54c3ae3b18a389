/*
 * Uploads a broadcast message's attachment, then either sends the broadcast or reports the failure
 * to its listener. Both outcomes first remove the attachment id from the adapter's uploading set
 * and post UploadFinished for the packet. On success, the listener's extension gets the slot URL
 * and filename, and its fields are copied into the stored Attachment row. A refresh event is then
 * posted and the broadcast is sent through GroupChatNetworkUtils.
 */
package app.chat;

import android.util.Base64;

import app.chat.broadcast.BroadcastMessageAdapter2;
import app.groupchat.GroupChatNetworkUtils;
import com.fenvotor.saltim.attachments.AttachmentEx;
import com.fenvotor.saltim.db.Attachment;
import com.fenvotor.saltim.db.BroadcastMessage;
import com.fenvotor.saltim.db.DatabaseManager;
import app.events.BroadcastEvents;
import app.files.FileService;
import org.greenrobot.eventbus.EventBus;

import java.io.File;

import timber.log.Timber;

public final class AttachmentUploadTask implements Runnable {
    /**
     * Supplies the broadcast message, extension, local file, mime type, filename and critical flag
     * used after a successful upload; its owner is the MessageSender.
     */
    public final MessageSender.UploadListener listener;
    public final BroadcastMessage packet;
    public final File file;
    public final long fileSize;
    public final String mimeType;
    public final String token;
    public final Attachment attachment;
    public final String url;

    public AttachmentUploadTask(MessageSender.UploadListener listener, BroadcastMessage packet,
                                File file, long fileSize, String mimeType, String token,
                                Attachment attachment, String url) {
        this.listener = listener;
        this.packet = packet;
        this.file = file;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.token = token;
        this.attachment = attachment;
        this.url = url;
    }

    @Override
    public final void run() {
        Timber.i("[MSG-TRACK][" + this.packet.getPacketId() + "] uploading file");
        MessageSender sender = this.listener.owner;
        boolean uploaded = FileService.uploadFile(this.packet.getPacketId(), this.file,
                this.fileSize, this.mimeType, this.token);
        if (uploaded) {
            // Clearing the uploading id before posting the event means handlers of UploadFinished
            // already see the attachment as no longer uploading.
            BroadcastMessageAdapter2.Companion.getUploadingAttachmentIds().remove(this.attachment.getId());
            EventBus.getDefault().post(new BroadcastEvents.UploadFinished(this.packet));
            BroadcastMessage message = this.listener.broadcastMessage;
            Timber.i("[MSG-TRACK][" + message.getPacketId() + "] handle successful upload");
            AttachmentEx attachmentEx = this.listener.attachmentEx;
            attachmentEx.setUrl(this.url);
            attachmentEx.setFilename(this.listener.filename);
            // Flag 0 is Base64.DEFAULT; a missing thumbnail leaves the stored thumbnail data null.
            byte[] thumbnail = attachmentEx.getThumbnail() != null
                    ? Base64.decode(attachmentEx.getThumbnail(), 0) : null;
            // The stored row takes its URL, key, size and display name from the extension updated
            // just above, which is how the slot URL and filename reach the database.
            Attachment storedAttachment = this.listener.attachment;
            storedAttachment.setThumbnail_data(thumbnail);
            storedAttachment.setUrl(attachmentEx.getUrl());
            storedAttachment.setKey(attachmentEx.getKey());
            storedAttachment.setSize((int) attachmentEx.getSize());
            storedAttachment.setLocal_path(this.listener.localFile.getPath());
            storedAttachment.setMime(this.listener.mimeType);
            storedAttachment.setDisplay_name(attachmentEx.getFilename());
            storedAttachment.setSending_or_sent(true);
            DatabaseManager.getAttachmentDao().update(storedAttachment);
            Timber.i("[MSG-TRACK][" + message.getPacketId() + "] sending broadcast");
            // The refresh event for the same message is posted before the broadcast is sent.
            EventBus.getDefault().post(new BroadcastEvents.BroadcastRefreshEvent(message));
            // The listener's critical flag is forwarded unchanged to sendBroadcast.
            boolean critical = this.listener.critical;
            // the setting is read but its value is not used
            sender.getPreferenceService().isSyncEnabled();
            GroupChatNetworkUtils.Companion.sendBroadcast(message, critical, false);
        } else {
            Timber.i("[MSG-TRACK][" + this.packet.getPacketId() + "] upload failed");
            BroadcastMessageAdapter2.Companion.getUploadingAttachmentIds().remove(this.attachment.getId());
            EventBus.getDefault().post(new BroadcastEvents.UploadFinished(this.packet));
            // Any rollback beyond the bookkeeping above is left to the listener.
            this.listener.onUploadFailed();
        }
    }
}
