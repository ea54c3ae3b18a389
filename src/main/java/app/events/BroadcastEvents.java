package app.events;

import android.net.Uri;

import com.fenvotor.saltim.attachments.AttachmentEx;
import com.fenvotor.saltim.db.BroadcastMessage;
import com.fenvotor.saltim.db.Message2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import chat.ext.MessageSession;

/**
 * Holder for the message and broadcast events. Each nested class is a separate event; some carry
 * the stored message or broadcast they are about.
 */
public final class BroadcastEvents {

    /**
     * A request to send a message to {@link #recipients}. Posted to MessageSender, or handed to the
     * outgoing velvator handler. With {@link #correlationId} set it refers to a stored message (a
     * resend, or an edit when {@link #edit} is set).
     */
    public static class MessageContent {
        public final List<String> recipients;
        public final String body;
        /** Row id of a stored message to send again. */
        public final Long referenceId;
        /** The edit, or null when this is not an edit. */
        public final MessageSession edit;
        public final Uri fileUri;
        public final String localPath;
        public final String mime;
        public final AttachmentEx attachment;
        public final String displayName;
        public final boolean forwarded;
        public final String sender;
        public final String senderName;
        public final String channelName;
        public final String threadId;
        /** An in-chat notice (screenshot, forward) rather than a user message. */
        public final boolean groupEvent;
        /** The kind of in-chat notice, e.g. "screenshot" or "forward". */
        public final String icnType;
        public final String correlationId;
        public final boolean critical;
        public final Integer forwardCount;
        public String requestType;
        public Integer requestCount;

        public MessageContent(List<String> recipients, String body, Long referenceId, MessageSession edit,
                Uri fileUri, String localPath, String mime, AttachmentEx attachment, String displayName,
                boolean forwarded, String sender, String senderName, String channelName, String threadId,
                boolean groupEvent, String icnType, String correlationId, boolean critical,
                Integer forwardCount) {
            this.recipients = recipients;
            this.body = body;
            this.referenceId = referenceId;
            this.edit = edit;
            this.fileUri = fileUri;
            this.localPath = localPath;
            this.mime = mime;
            this.attachment = attachment;
            this.displayName = displayName;
            this.forwarded = forwarded;
            this.sender = sender;
            this.senderName = senderName;
            this.channelName = channelName;
            this.threadId = threadId;
            this.groupEvent = groupEvent;
            this.icnType = icnType;
            this.correlationId = correlationId;
            this.critical = critical;
            this.forwardCount = forwardCount;
            // an in-chat notice goes out as a group action ("gaction") of its kind, counting the forwarded messages
            if (groupEvent) {
                this.requestType = icnType;
                this.requestCount = forwardCount;
            }
        }

        /** A plain text message. */
        public MessageContent(List<String> recipients, String body) {
            this(recipients, body, null, null, null, null, null, null, null, false, null, null, null,
                    null, false, null, null, false, null);
        }

        /** A stored message sent again. */
        public MessageContent(List<String> recipients, String body, Long referenceId, boolean forwarded,
                String mime) {
            this(recipients, body, referenceId, null, null, null, mime, null, null, forwarded, null, null,
                    null, null, false, null, null, false, null);
        }

        /** A stored message, possibly an in-chat notice, sent again. */
        public MessageContent(List<String> recipients, String body, Long referenceId, boolean forwarded,
                String mime, String icnType, boolean groupEvent, Integer forwardCount) {
            this(recipients, body, referenceId, null, null, null, mime, null, null, forwarded, null, null,
                    null, null, groupEvent, icnType, null, false, forwardCount);
        }

        public List<String> getTo() {
            return recipients;
        }

        /** The first recipient. */
        public String getJid() {
            return recipients.isEmpty() ? null : recipients.get(0);
        }

        public String getNewBody() {
            return body;
        }

        public Long getLocalId() {
            return referenceId;
        }

        public boolean isEdit() {
            return edit != null;
        }

        public boolean isEdited() {
            return isEdit();
        }

        public MessageSession getSession() {
            return edit;
        }

        public MessageSession getEditInfo() {
            return edit;
        }

        public String getPacketId() {
            return correlationId;
        }

        public AttachmentEx getAttachmentFile() {
            return attachment;
        }

        /** The attachment, which also carries the file key. */
        public AttachmentEx getKeyInfo() {
            return attachment;
        }

        public boolean getGroupEventType() {
            return groupEvent;
        }

        public boolean hasRequestExtension() {
            return requestType != null;
        }

        public boolean getHasRequest() {
            return hasRequestExtension();
        }

        public String getRequestId() {
            return requestType;
        }

        /** Collects the parts of a message to send; {@link #build()} makes the event. */
        public static class MessageContentBuilder {
            public String toJid;
            public String body;
            public String text;
            public boolean isForwarded;
            public String senderJid;
            public String senderName;
            public String groupName;
            public Uri uri;
            public Uri fileUri;
            public String localPath;
            public String filePath;
            public String fileName;
            public String mimeType;
            public AttachmentEx attachment;

            public void setRecipient(String jid) {
                toJid = jid;
            }

            public MessageContent build() {
                List<String> recipients = toJid == null ? new ArrayList<>() : Collections.singletonList(toJid);
                String messageBody = body != null ? body : text;
                Uri file = fileUri != null ? fileUri : uri;
                String path = filePath != null ? filePath : localPath;
                return new MessageContent(recipients, messageBody, null, null, file, path, mimeType,
                        attachment, fileName, isForwarded, senderJid, senderName, groupName, null, false,
                        null, null, false, null);
            }
        }
    }

    /** No recipients could be found for a message to send. */
    public static class EmptyRecipientsEvent {
    }

    /**
     * A message was received and stored. Subscribers with a higher priority may cancel its
     * delivery, so the notification is not shown.
     */
    public static class MessageReceivedEvent extends MessageEvent {
        public final Message2 message;

        public MessageReceivedEvent(Message2 message) {
            this.message = message;
        }
    }

    /** Base of the events about one message. */
    public abstract static class MessageEvent {
    }

    /** A message from this account's other device (MPOP) to {@link #jid} arrived. */
    public static class MpopMessageEvent {
        public final String jid;
        public final Message2 message;

        public MpopMessageEvent(String jid, Message2 message) {
            this.jid = jid;
            this.message = message;
        }
    }

    /** A received message was updated. */
    public static class UpdateMessageEvent {
        public final Message2 message;

        public UpdateMessageEvent(Message2 message) {
            this.message = message;
        }
    }

    /** A message was edited, locally or by its sender. */
    public static class MessageEditedEvent {
        public final Message2 message;

        public MessageEditedEvent(Message2 message) {
            this.message = message;
        }
    }

    /** A stored message changed. */
    public static class MessageUpdated {
        public final Message2 message;

        public MessageUpdated(Message2 message) {
            this.message = message;
        }
    }

    /**
     * A receipt or status update changed a stored message: the conversation screens take it as its
     * status change.
     */
    public static class MessageUpdatedEvent extends MessageStatusChanged {
        public MessageUpdatedEvent(Message2 message) {
            super(message);
        }
    }

    /** The delivery status of a message changed. */
    public static class MessageStatusChanged {
        public final Message2 message;

        public MessageStatusChanged(Message2 message) {
            this.message = message;
        }
    }

    /** A message status changed; conversation lists refresh. */
    public static class MessageStatusEvent {
    }

    /** A message was queued for sending. */
    public static class MessageQueuedEvent {
        public final Message2 message;

        public MessageQueuedEvent(Message2 message) {
            this.message = message;
        }
    }

    /** The packet id of a message changed to {@link #id}. */
    public static class MessageIdChanged {
        public final String id;

        public MessageIdChanged(String id) {
            this.id = id;
        }
    }

    /** A receipt for the stanza {@link #stanzaId} arrived. */
    public static class ReceiptReceived {
        public final String stanzaId;

        public ReceiptReceived(String stanzaId) {
            this.stanzaId = stanzaId;
        }
    }

    /**
     * A message was saved to the database before sending: the conversation screens take it as
     * their {@link MessageQueuedEvent}.
     */
    public static class DbMessageEvent extends MessageQueuedEvent {
        public DbMessageEvent(Message2 message) {
            super(message);
        }
    }

    /** The stored message was marked sent for its recipient: the conversation screens take it as its status change. */
    public static class MessageSent extends MessageStatusChanged {
        public MessageSent(Message2 message) {
            super(message);
        }

        public String getRecipientJid() {
            return message.getRelated_jid();
        }

        public String getStanzaId() {
            return message.getPacket_id();
        }
    }

    /**
     * The message {@link #messageId} was read: a read receipt went out, or one came back at
     * {@link #time}. The conversation screens take it as the {@link ReceiptReceived} of that
     * message.
     */
    public static class MessageSentEvent extends ReceiptReceived {
        public final String messageId;
        public final Long time;

        public MessageSentEvent(String messageId) {
            this(messageId, null);
        }

        public MessageSentEvent(String messageId, Long time) {
            super(messageId);
            this.messageId = messageId;
            this.time = time;
        }

        public String getId() {
            return messageId;
        }
    }

    /** The message {@link #messageId} was marked read; its critical-message notification closes. */
    public static class MessageReadEvent {
        public final String messageId;

        public MessageReadEvent(String messageId) {
            this.messageId = messageId;
        }
    }

    /** Read state was synced from another device. */
    public static class MessageReadSyncEvent {
    }

    /** Messages were synced. */
    public static class MessageSyncEvent {
    }

    /** A reaction was added to a message. */
    public static class ReactionEvent {
    }

    /** Asks to send a read receipt for {@link #messageId} to every jid of the contact {@link #jid}. */
    public static class SendReadReceipt {
        public final String messageId;
        public final String jid;

        public SendReadReceipt(String messageId, String jid) {
            this.messageId = messageId;
            this.jid = jid;
        }
    }

    /** Audio playback of {@link #message}, or of every message if null, is to stop. */
    public static class MessageSelectedEvent {
        public final Message2 message;

        public MessageSelectedEvent(Message2 message) {
            this.message = message;
        }
    }

    /** A stanza was too large to send. */
    public static class MessageTooLargeEvent {
    }

    /** The contact {@link #jid} is typing. */
    public static class TypingEvent {
        public final String jid;

        public TypingEvent(String jid) {
            this.jid = jid;
        }
    }

    /** Asks to send the composing state to {@link #jid}. */
    public static class ComposingEvent {
        public final String jid;

        public ComposingEvent(String jid) {
            this.jid = jid;
        }
    }

    /** The stanza {@link #packetId} to {@link #jid} went out; the next queued one may follow. */
    public static class SendNext {
        public final String jid;
        public final String packetId;

        public SendNext(String jid, String packetId) {
            this.jid = jid;
            this.packetId = packetId;
        }
    }

    /** The unsent-stanza queue changed. */
    public static class QueueChanged {
    }

    /** Restarts the unsent-stanza timer of ConnectionManager. */
    public static class ResetUnsentTimer {
    }

    /** A delayed (offline) stanza arrived. */
    public static class DelayEvent {
    }

    /** Connection details must be refreshed (a pre-key request failed). */
    public static class RefreshConnectionDetails {
    }

    /** The upload slot offered by the server cannot be used. */
    public static class SlotNotAcceptableEvent {
    }

    /** Every conversation was burned. */
    public static class AllConversationsBurned {
    }

    /** A contact's details changed. */
    public static class ContactUpdated {
    }

    /** The media feed changed. */
    public static class MediaFeedChangedEvent {
    }

    /** The conversation state changed; unread counts refresh. */
    public static class StateChangedEvent {
    }

    /**
     * Asks MessageSender to send {@link #broadcastMessage}, with the file at {@link #uri} when
     * there is one.
     */
    public static class BroadcastMessageEvent {
        public final BroadcastMessage broadcastMessage;
        public final Uri uri;
        public final String name;
        public final String filePath;
        public final String key;

        public BroadcastMessageEvent(BroadcastMessage broadcastMessage) {
            this(broadcastMessage, null, null, null, null);
        }

        public BroadcastMessageEvent(BroadcastMessage broadcastMessage, Uri uri, String name, String filePath,
                String key) {
            this.broadcastMessage = broadcastMessage;
            this.uri = uri;
            this.name = name;
            this.filePath = filePath;
            this.key = key;
        }

        public BroadcastMessage getBroadcast() {
            return broadcastMessage;
        }

        /** An update is never forced to upload its file again. */
        public boolean isForceSend() {
            return false;
        }
    }

    /** Asks MessageSender to send the stored broadcast again. */
    public static class ResendBroadcastEvent {
        public final BroadcastMessage broadcastMessage;

        public ResendBroadcastEvent(BroadcastMessage broadcastMessage) {
            this.broadcastMessage = broadcastMessage;
        }

        public BroadcastMessage getBroadcast() {
            return broadcastMessage;
        }
    }

    /**
     * A broadcast arrived. Subscribers with a higher priority may cancel its delivery, so the
     * notification is not shown.
     */
    public static class BroadcastAddedEvent {
        public final BroadcastMessage broadcastMessage;

        public BroadcastAddedEvent(BroadcastMessage broadcastMessage) {
            this.broadcastMessage = broadcastMessage;
        }

        public BroadcastMessage getBroadcast() {
            return broadcastMessage;
        }
    }

    /** A broadcast changed; screens showing it refresh. */
    public static class BroadcastRefreshEvent {
        public final BroadcastMessage broadcastMessage;

        public BroadcastRefreshEvent(BroadcastMessage broadcastMessage) {
            this.broadcastMessage = broadcastMessage;
        }
    }

    /** A broadcast was deleted. */
    public static class BroadcastDeletedEvent {
        public final BroadcastMessage broadcastMessage;

        public BroadcastDeletedEvent(BroadcastMessage broadcastMessage) {
            this.broadcastMessage = broadcastMessage;
        }
    }

    /** A broadcast was read; its notification closes. */
    public static class BroadcastReadEvent {
        public final BroadcastMessage broadcast;

        public BroadcastReadEvent(BroadcastMessage broadcast) {
            this.broadcast = broadcast;
        }
    }

    /**
     * The sender cancelled (burned) a broadcast. {@link #message} is null when the broadcast is
     * not stored here; {@link #uuid} stays null, which closes screens showing a broadcast.
     */
    public static class BroadcastCancelledEvent {
        public final BroadcastMessage message;
        public final String uuid = null;

        public BroadcastCancelledEvent(BroadcastMessage message) {
            this.message = message;
        }
    }

    /** The attachment upload of {@link #broadcastMessage} finished. */
    public static class UploadFinished {
        public final BroadcastMessage broadcastMessage;

        public UploadFinished(BroadcastMessage broadcastMessage) {
            this.broadcastMessage = broadcastMessage;
        }
    }
}
