package com.fenvotor.saltim.db;

import java.util.Date;

import org.greenrobot.greendao.DaoException;

/**
 * One post of a broadcast channel (an alert, update or cancel), sent or received. The channel is
 * the group with jid groupJid; an attached file is the Attachment row attachment_id.
 */
public final class BroadcastMessage {

    private Long id;

    private String groupJid;

    /** Identifier of the alert; an update or cancel carries the id of the post it changes. */
    private String correlationId;

    private String packetId;

    private String headline;

    private String description;

    private Boolean outgoing;

    private Date createdAt;

    private Date sentAt;

    private Date readAt;

    private Long attachment_id;

    /** 0 announcement, 1 warning, 2 alert. */
    private Integer severity;

    private String from;

    /** "Alert", "Update" or "Cancel". */
    private String type;

    private String state;

    private String sender;

    private String sender_name;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BroadcastMessageDao myDao;

    public BroadcastMessage(Long id, String groupJid, String correlationId, String packetId,
            String headline, String description, Boolean outgoing, Date createdAt, Date sentAt,
            Date readAt, Long attachment_id, Integer severity, String from, String type,
            String state, String sender, String sender_name) {
        this.id = id;
        this.groupJid = groupJid;
        this.correlationId = correlationId;
        this.packetId = packetId;
        this.headline = headline;
        this.description = description;
        this.outgoing = outgoing;
        this.createdAt = createdAt;
        this.sentAt = sentAt;
        this.readAt = readAt;
        this.attachment_id = attachment_id;
        this.severity = severity;
        this.from = from;
        this.type = type;
        this.state = state;
        this.sender = sender;
        this.sender_name = sender_name;
    }

    public BroadcastMessage() {
    }

    public BroadcastMessage(Long id) {
        this.id = id;
    }

    public boolean hasAttachment() {
        return attachment_id != null;
    }

    /**
     * Headline and description as one text, one per line. A missing or empty part is left out.
     */
    public String getTitlesAsBody() {
        StringBuilder body = new StringBuilder();
        if (headline != null && !headline.isEmpty()) {
            body.append(headline);
        }
        if (description != null && !description.isEmpty()) {
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(description);
        }
        return body.toString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGroupJid() {
        return groupJid;
    }

    public void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(Boolean outgoing) {
        this.outgoing = outgoing;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public Date getReadAt() {
        return readAt;
    }

    public void setReadAt(Date readAt) {
        this.readAt = readAt;
    }

    public Long getAttachment_id() {
        return attachment_id;
    }

    public void setAttachment_id(Long attachment_id) {
        this.attachment_id = attachment_id;
    }

    public Integer getSeverity() {
        return severity;
    }

    public void setSeverity(Integer severity) {
        this.severity = severity;
    }

    /** Severity 2 is a critical alert, which has its own notification channel and sound. */
    public boolean isAlert() {
        return severity != null && severity == 2;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getBroadcastMessageDao() : null;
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
}
