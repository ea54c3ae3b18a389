/*
 * Receives the upload slot answer for a chat attachment. A denial rolls the message back to
 * unsent, drops its correlation id from the sender's uploading set and saves the attachment. It
 * then picks which event to post by whether the reason mentions "not-acceptable". A grant hands
 * all held state, plus the slot token and URL, to an AttachmentSendTask on a new HandlerThread.
 */
package app.chat;

import android.os.Handler;
import android.os.HandlerThread;

import com.fenvotor.saltim.attachments.AttachmentEx;
import com.fenvotor.saltim.attachments.XEP0363;
import com.fenvotor.saltim.db.Attachment;
import com.fenvotor.saltim.db.DatabaseManager;
import com.fenvotor.saltim.db.Message2;
import app.events.BroadcastEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;

import timber.log.Timber;

public final class UploadSlotListener implements XEP0363.SlotGrantedListener {
    public final MessageSender owner;
    public final Message2 packet;
    public final File file;
    public final long fileSize;
    public final String mimeType;
    public final Attachment attachment;
    public final AttachmentEx attachmentEx;
    public final Message message;
    public final List recipients;

    public UploadSlotListener(MessageSender owner, Message2 packet, File file, long fileSize,
                              String mimeType, Attachment attachment, AttachmentEx attachmentEx,
                              Message message, ArrayList recipients) {
        this.owner = owner;
        this.packet = packet;
        this.file = file;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.attachment = attachment;
        this.attachmentEx = attachmentEx;
        this.message = message;
        this.recipients = recipients;
    }

    @Override
    public final void slotDenied(String reason) {
        Timber.i("Slot Denied, packetId: %s", this.packet.getPacket_id());

        this.packet.setEncoding_time(null);
        this.packet.update();
        this.attachment.setSending_or_sent(false);
        if (this.packet.getCorrelation_id() != null) {
            Timber.i("Slot Denied, correlationId: %s", this.packet.getCorrelation_id());
            this.owner.removeUploadingId(this.packet);
        }

        DatabaseManager.getAttachmentDao().update(this.attachment);
        // reason must be non-null; matching is case-insensitive, so "Not-Acceptable" and
        // "not-acceptable" both take the second branch.
        String lowerReason = reason.toLowerCase();
        if (!lowerReason.contains("not-acceptable")) {
            app.messaging.MessageSender.postDbMessageEvent(this.packet);
        } else {
            // Here a message event is posted by correlation id together with
            // SlotNotAcceptableEvent, instead of the single database event for the packet.
            this.owner.getMessageRepository().postMessageEvent(this.packet.getCorrelation_id());
            EventBus.getDefault().post(new BroadcastEvents.SlotNotAcceptableEvent());
        }

    }

    @Override
    public final void slotGranted(String token, String url) {
        // Each grant gets its own thread; calling quitSafely right after post still lets the
        // already queued task run before the looper stops, and then the thread ends.
        HandlerThread uploadThread = new HandlerThread("upload-thread");
        uploadThread.start();
        (new Handler(uploadThread.getLooper()))
                .post(new AttachmentSendTask(this, this.packet, this.file, this.fileSize,
                        this.mimeType, token, url, this.attachment));
        uploadThread.quitSafely();
    }
}
