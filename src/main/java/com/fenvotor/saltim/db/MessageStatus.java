/*
 * Holds one greenDAO row that records the delivery timeline of a message for one JID, with
 * created, queued, sent, delivered and read each kept as a nullable Date. Fields are filled
 * through the all-field constructor or the setters. The persistence calls delete, refresh and
 * update go through a DAO that is cached only when __setDaoSession attaches a session, so they
 * must come after that call.
 */
package com.fenvotor.saltim.db;

import java.util.Date;

import org.greenrobot.greendao.DaoException;

public final class MessageStatus {

    /**
     * Boxed Long, so the id can be null, as it is after the no-argument constructor.
     */
    private Long id;

    private String messageId;

    private String jid; //JID of the user

    private Date created;

    private Date queued;

    private Date sent;

    private Date delivered;

    private Date read;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MessageStatusDao myDao;

    /**
     * Stores every argument exactly as given, with no null checks, so any of the timestamps may be
     * left null for steps that have not happened yet.
     */
    public MessageStatus(final Long id,
                         final String messageId,
                         final String jid,
                         final Date created,
                         final Date queued,
                         final Date sent,
                         final Date delivered,
                         final Date read)
    {
        this.id = id;
        this.messageId = messageId;
        this.jid = jid;
        this.created = created;
        this.queued = queued;
        this.sent = sent;
        this.delivered = delivered;
        this.read = read;
    }

    /**
     * Leaves every field null; the setters fill them in afterwards.
     */
    public MessageStatus() {
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(final DaoSession newSession) {
        this.daoSession = newSession;
        // Passing null detaches the entity: myDao becomes null, and delete, refresh and update
        // then throw DaoException.
        myDao = newSession != null ? newSession.getMessageStatusDao() : null;
    }

    public void delete() {
        // Fails fast with DaoException for an entity that was never attached or was detached,
        // rather than hitting a NullPointerException on myDao.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        myDao.delete(this);
    }

    public Date getCreated() {
        return this.created;
    }

    public Date getDelivered() {
        return this.delivered;
    }

    public Long getId() {
        return this.id;
    }

    public String getJid() {
        return this.jid;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public Date getQueued() {
        return this.queued;
    }

    public Date getRead() {
        return this.read;
    }

    public Date getSent() {
        return this.sent;
    }

    /**
     * Reloads this object's fields from the stored row through the attached DAO, overwriting any
     * unsaved in-memory changes.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        myDao.refresh(this);
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setDelivered(Date delivered) {
        this.delivered = delivered;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setQueued(Date queued) {
        this.queued = queued;
    }

    public void setRead(Date read) {
        this.read = read;
    }

    public void setSent(Date sent) {
        this.sent = sent;
    }

    @Override
    public String toString() {
        // Also prints both transient references, which show as null while detached; the Date
        // fields print through Date.toString.
        return "MessageStatus{" +
                "id=" + id +
                ", messageId='" + messageId + '\'' +
                ", jid='" + jid + '\'' +
                ", created=" + created +
                ", queued=" + queued +
                ", sent=" + sent +
                ", delivered=" + delivered +
                ", read=" + read +
                ", daoSession=" + daoSession +
                ", myDao=" + myDao +
                '}';
    }

    /**
     * Writes the current in-memory field values back to the stored row through the attached DAO,
     * with the same detached check as delete and refresh.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        myDao.update(this);
    }
}
