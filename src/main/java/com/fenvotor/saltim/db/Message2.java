/*
 * Represents one chat message as a greenDAO entity. It holds packet and correlation ids, the group
 * or peer it belongs to, composed, sent, delivered and read timestamps, burn settings, edit and
 * forward markers and an optional attachment. A message belongs to a group when group_jid is
 * non-empty; otherwise it is peer-to-peer and uses related_jid. getAttachment, delete, refresh and
 * update need a DaoSession set through __setDaoSession. Equality follows the message kind: two
 * group messages match on correlation id, any other pair on packet id.
 */
package com.fenvotor.saltim.db;

import androidx.annotation.Nullable;

import java.util.Date;

import org.greenrobot.greendao.DaoException;
import org.jivesoftware.smack.packet.Message;

import model.Identifiable;

public final class Message2 implements Identifiable<Long> {
    public static final String TAG = "Message";
    public static final String MESSAGE_FILTER = "[MESSAGE-DB]";
    public static final String UNREAD_FILTER = "[UNREAD]";
    private Long id;

    private String packet_id;

    private String correlation_id;

    private String group_jid;

    private Long group_id;

    private Long attachment_id;

    /**
     * Primitive column, so it holds 0 rather than null when no contact was set.
     */
    private long contact_id;

    /**
     * Boxed flag; isOutgoing and isIncoming unbox it and throw when it is null.
     */
    private Boolean outgoing;

    private String body;

    private Date  composed_time;

    private Date  sent_time;

    private Date  delivered_time;

    private Date  read_time;

    /**
     * Seconds to wait after reading before the message burns; getBurn_time multiplies it by 1000
     * to get milliseconds.
     */
    private Integer burn_delay;

    /**
     * Persisted through the constructor and setter, but getBurn_time computes its value from
     * read_time and burn_delay instead of returning this field.
     */
    private Date burn_time;

    private Boolean group_event;

    private Date  sent_not_acked_time;

    private String original_packet_id;

    private String related_jid;

    private Date  created_time;

    private Date  encoding_time;

    private String sender;

    private String sender_name;

    private String channel_name;

    private String thread_id;

    private String handle;

    private String icn_type;

    private String editedTime;

    private String latestEditSentTime;

    private boolean forwarded;

    private boolean edited;

    private Integer forwardCount;

    private boolean unreadMention;

    private boolean critical;

    private Attachment attachment;

    /**
     * Attachment id the cached attachment was loaded for; a mismatch with attachment_id forces a
     * reload.
     */
    private transient Long attachment__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MessageDao myDao;

    public Message2(Long id, String packet_id, String correlation_id, String group_jid,
            Long group_id, Long attachment_id, long contact_id, Boolean outgoing,
            String body, Date composed_time, Date sent_time, Date delivered_time,
            Date read_time, Integer burn_delay, Date burn_time, Boolean group_event,
            Date sent_not_acked_time, String original_packet_id, String related_jid,
            Date created_time, Date encoding_time, String sender, String sender_name,
            String channel_name, String thread_id, String handle, String icn_type,
            String editedTime, String latestEditSentTime, boolean forwarded,
            boolean edited, Integer forwardCount, boolean unreadMention,
            boolean critical) {
        this.id = id;
        this.packet_id = packet_id;
        this.correlation_id = correlation_id;
        this.group_jid = group_jid;
        this.group_id = group_id;
        this.attachment_id = attachment_id;
        this.contact_id = contact_id;
        this.outgoing = outgoing;
        this.body = body;
        this.composed_time = composed_time;
        this.sent_time = sent_time;
        this.delivered_time = delivered_time;
        this.read_time = read_time;
        this.burn_delay = burn_delay;
        this.burn_time = burn_time;
        this.group_event = group_event;
        this.sent_not_acked_time = sent_not_acked_time;
        this.original_packet_id = original_packet_id;
        this.related_jid = related_jid;
        this.created_time = created_time;
        this.encoding_time = encoding_time;
        this.sender = sender;
        this.sender_name = sender_name;
        this.channel_name = channel_name;
        this.thread_id = thread_id;
        this.handle = handle;
        this.icn_type = icn_type;
        this.editedTime = editedTime;
        this.latestEditSentTime = latestEditSentTime;
        this.forwarded = forwarded;
        this.edited = edited;
        this.forwardCount = forwardCount;
        this.unreadMention = unreadMention;
        this.critical = critical;
    }

    public Message2() {
    }

    public Message2(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Takes the stanza id that a freshly built Smack Message carries, so a new packet id is
     * produced without sending anything.
     */
    public static String getNewPacketId() {
        return new Message().getStanzaId();
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Attachment getAttachment() {
        Long __key = this.attachment_id;
        // Reloads whenever attachment_id has changed since the last load, not only on first
        // access.
        if (attachment__resolvedKey == null
                || !attachment__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttachmentDao targetDao = daoSession.getAttachmentDao();
            Attachment attachmentNew = targetDao.load(__key);
            // Attachment and key are set together under the lock so readers never see a mismatched
            // pair.
            synchronized (this) {
                attachment = attachmentNew;
                attachment__resolvedKey = __key;
            }
        }
        return attachment;
    }

    /**
     * Sets the to-one relationship together with its foreign key.
     */
    public void setAttachment(Attachment attachment) {
        synchronized (this) {
            this.attachment = attachment;
            // Null clears the foreign key as well, so the message no longer refers to any
            // attachment.
            attachment_id = attachment == null ? null : attachment.getId();
            attachment__resolvedKey = attachment_id;
        }
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    public String getPacket_id() {
        return packet_id;
    }

    public void setPacket_id(String packet_id) {
        this.packet_id = packet_id;
    }

    public String getCorrelation_id() {
        return correlation_id;
    }

    public void setCorrelation_id(String correlation_id) {
        this.correlation_id = correlation_id;
    }

    public String getGroup_jid() {
        return group_jid;
    }

    public Long getAttachment_id() { return attachment_id; }

    public void setAttachment_id(Long attachment_id) { this.attachment_id = attachment_id; }

    /**
     * An empty group jid counts as peer-to-peer, the same as null.
     */
    public boolean isGroupMessage() {
        return group_jid != null && !group_jid.isEmpty();
    }

    public boolean isP2PMessage() {
        return !isGroupMessage();
    }

    /**
     * Copies only the jid and id from the group; group must be non-null.
     */
    public void setGroup(
            final Group2 group){
        setGroup_jid(group.getJid());
        setGroup_id(group.getId());
    }

    public void setGroup_jid(String group_jid) {
        this.group_jid = group_jid;
    }

    public Long getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Long group_id) {
        this.group_id = group_id;
    }

    public long getContact_id() {
        return contact_id;
    }

    public void setContact_id(long contact_id) {
        this.contact_id = contact_id;
    }

    /**
     * Sets only related_jid from the contact; contact_id is left unchanged.
     */
    public void setContact(
                    Contact contact){
        setRelated_jid(contact.getJid());
    }

    public Boolean getOutgoing() {
        return outgoing;
    }

    public boolean isIncoming() {
        return !isOutgoing();
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(Boolean outgoing) {
        this.outgoing = outgoing;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getComposed_time() {
        return composed_time;
    }

    /**
     * Prefers composed time and falls back to sent time; null when both are missing.
     */
    public Date getCreatedTime(){
        return getComposed_time() != null ? getComposed_time() : getSent_time();
    }

    /**
     * Falls back to the composed or sent time when no creation time is stored.
     */
    public Date getCreated_time(){
        // Returns the stored creation time if set, otherwise the composed-or-sent fallback.
        return created_time != null ? created_time : getCreatedTime();
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    public void setComposed_time(Date composed_time) {
        this.composed_time = composed_time;
    }

    public Date getSent_time() {
        return sent_time;
    }

    public boolean isSent() {
        return sent_time != null;
    }

    public void setSent_time(Date sent_time) {
        this.sent_time = sent_time;
    }

    public Date getDelivered_time() {
        return delivered_time;
    }

    public boolean isDelivered() {
        return delivered_time != null;
    }

    public void setDelivered_time(Date delivered_time) {
        this.delivered_time = delivered_time;
    }

    public Date getRead_time() {
        return read_time;
    }

    public boolean isRead() {
        return read_time != null;
    }

    public void setRead_time(Date read_time) {
        this.read_time = read_time;
    }

    @Nullable
    public Integer getBurn_delay() {
        return burn_delay;
    }

    public boolean hasBurnDelay() {
        return burn_delay != null && burn_delay > 0;
    }

    public void setBurn_delay(@Nullable Integer burn_delay) {
        this.burn_delay = burn_delay;
    }

    /**
     * Returns null unless the message is read and burn_delay is positive. Example: read at
     * 1,000,000 ms with a delay of 30 s gives 1,000,000 + 30 * 1000 = 1,030,000 ms. The 1000L
     * keeps the product in long arithmetic.
     */
    public Date getBurn_time() {
        if (isRead() && hasBurnDelay()){
            return new Date(getRead_time().getTime() + getBurn_delay() * 1000L);
        }
        return null;
    }

    public void setBurn_time(Date burn_time) {
        this.burn_time = burn_time;
    }

    public Boolean getGroup_event() {
        return group_event;
    }

    public void setGroup_event(Boolean group_event) {
        this.group_event = group_event;
    }

    public Date getSent_not_acked_time() {
        return sent_not_acked_time;
    }

    public void setSent_not_acked_time(Date sent_not_acked_time) {
        this.sent_not_acked_time = sent_not_acked_time;
    }

    public String getOriginal_packet_id() {
        return original_packet_id;
    }

    public void setOriginal_packet_id(String original_packet_id) {
        this.original_packet_id = original_packet_id;
    }

    public String getRelated_jid() {
        return related_jid;
    }

    public void setRelated_jid(String related_jid) {
        this.related_jid = related_jid;
    }

    /**
     * Tells whether the given object is the same message: group messages are compared
     * by correlation id, others via {@link #equals(Object)}.
     */
    public boolean areTheSame(Object o){
        // Casts without checking, so a non-message argument throws ClassCastException. When the
        // argument has a group jid, its correlation id must be non-null, since equals is called on
        // it.
        Message2 you = (Message2) o;
        return (you.group_jid == null) ? equals(o) : you.correlation_id.equals(correlation_id);
    }

    public Date getEncoding_time() {
        return encoding_time;
    }

    public void setEncoding_time(Date encoding_time) {
        this.encoding_time = encoding_time;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender() {
        return this.sender;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getSender_name() {
        return this.sender_name;
    }

    public String getChannel_name() {
        // Never returns null; a missing channel name reads as the empty string.
        return channel_name == null? "" : channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }

    public String getThread_id() {
        return this.thread_id;
    }

    public void setThread_id(String thread_id) {
        this.thread_id = thread_id;
    }

    /**
     * Returns the group JID for group messages, otherwise the related JID.
     */
    public String getConversationJid() {
        // Gives the jid that identifies the chat the message belongs to, chosen by isGroupMessage.
        return isGroupMessage() ? getGroup_jid() : getRelated_jid();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message2)) return false;

        Message2 message = (Message2) o;
        // The correlation-id rule applies only when both sides are group messages; a mixed pair
        // falls through to the packet-id comparison.
        if (message.isGroupMessage() && isGroupMessage()) {
            return message.getCorrelation_id().equals(getCorrelation_id());
        } else {
            // A null packet id on this message makes the result false even when the other side
            // also has none.
            return getPacket_id() != null && getPacket_id().equals(message.getPacket_id());
        }
    }

    /**
     * Constant, since equals matches on packet id or correlation id depending on the pair.
     */
    @Override
    public int hashCode() {
        // Since equals matches either on correlation id or on packet id depending on the pair, no
        // single field can give a consistent hash. Every message therefore lands in the same
        // bucket of a hash-based collection.
        return 0;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", packet_id='" + packet_id + '\'' +
                ", correlation_id='" + correlation_id + '\'' +
                ", group_jid='" + group_jid + '\'' +
                ", group_id=" + group_id +
                ", attachment_id=" + attachment_id +
                ", contact_id=" + contact_id +
                ", outgoing=" + outgoing +
                ", composed_time=" + composed_time +
                ", sent_time=" + sent_time +
                ", delivered_time=" + delivered_time +
                ", read_time=" + read_time +
                ", burn_delay=" + burn_delay +
                ", burn_time=" + burn_time +
                ", group_event=" + group_event +
                ", sent_not_acked_time=" + sent_not_acked_time +
                ", original_packet_id='" + original_packet_id + '\'' +
                ", related_jid='" + related_jid + '\'' +
                ", created_time=" + created_time +
                ", encoding_time=" + encoding_time +
                ", sender='" + sender + '\'' +
                ", sender_name='" + sender_name + '\'' +
                ", channel_name='" + channel_name + '\'' +
                ", thread_id='" + thread_id + '\'' +
                ", forwarded=" + forwarded +
                ", attachment=" + attachment +
                ", daoSession=" + daoSession +
                ", myDao=" + myDao +
                ", attachment__resolvedKey=" + attachment__resolvedKey +
                '}';
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getIcn_type() {
        return icn_type;
    }

    public void setIcn_type(String icn_type) {
        this.icn_type = icn_type;
    }

    public String getEditedTime() {
        return editedTime;
    }

    public void setEditedTime(String editedTime) {
        this.editedTime = editedTime;
    }

    public boolean getEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /**
     * The literal string "null" is treated like a missing channel name; the message must also be
     * flagged as forwarded.
     */
    public boolean isForwardedBroadcastMessage() {
        return getChannel_name() != null && !getChannel_name().isEmpty() &&
                !"null".equals(getChannel_name()) && forwarded;
    }

    @Nullable
    public Integer getForwardCount() {
        return forwardCount;
    }

    public boolean getUnreadMention() { return unreadMention; }

    public void setUnreadMention(boolean unreadMention) { this.unreadMention = unreadMention; }

    /**
     * Empty thread ids count as absent.
     */
    public boolean hasThreadId() { return thread_id != null && !thread_id.isEmpty(); }

    public String getThreadId() { return thread_id; }

    public boolean getForwarded() { return forwarded; }

    public void setForwarded(boolean forwarded) { this.forwarded = forwarded; }

    public void setForwardCount(@Nullable Integer forwardCount) { this.forwardCount = forwardCount; }

    public String getLatestEditSentTime() { return latestEditSentTime; }

    public void setLatestEditSentTime(String latestEditSentTime) { this.latestEditSentTime = latestEditSentTime; }

    public boolean getCritical() { return critical; }

    public void setCritical(boolean critical) { this.critical = critical;}
}
