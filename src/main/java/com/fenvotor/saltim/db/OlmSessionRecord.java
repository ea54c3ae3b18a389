/*
 * Stores one Olm session per entity, keyed by the peer's JID and a session id, with the session
 * object itself kept as a byte blob. The nested SessionConverter serializes and deserializes the
 * OlmSession through ChatHelpers. The delete, refresh and update calls work only after
 * __setDaoSession has cached the session's DAO.
 */
package com.fenvotor.saltim.db;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.converter.PropertyConverter;
import org.matrix.olm.OlmSession;

import app.chat2.ChatHelpers;

public final class OlmSessionRecord {

    private Long id;

    private String jid;

    private String sessionId;

    /**
     * In memory this is a live OlmSession; SessionConverter maps it to and from byte[].
     */
    private OlmSession session;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient OLMSessionRecordDao myDao;

    /**
     * Both directions delegate to ChatHelpers, so the round trip holds only if deserialize
     * reverses serialize.
     */
    public static final class SessionConverter implements PropertyConverter<OlmSession, byte[]> {
        @Override
        public byte[] convertToDatabaseValue(OlmSession object) {
            return ChatHelpers.serialize(object);
        }

        @Override
        public OlmSession convertToEntityProperty(byte[] bytesFromDb) {
            // The cast throws ClassCastException if the bytes deserialize to another type.
            return (OlmSession) ChatHelpers.deserialize(bytesFromDb);
        }
    }


    /**
     * Stores all four values as given, with no checks on jid or sessionId.
     */
    public OlmSessionRecord(final Long id,
                            final String jid,
                            final String sessionId,
                            final OlmSession session)
    {
        this.id = id;
        this.jid = jid;
        this.sessionId = sessionId;
        this.session = session;
    }

    public OlmSessionRecord() {
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(final DaoSession newSession) {
        this.daoSession = newSession;
        // A null session clears myDao, which detaches the entity from later persistence calls.
        myDao = newSession != null ? newSession.getOLMSessionRecordDao() : null;
    }

    public void delete() {
        // Guards delete, as refresh and update do, against use while detached.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        myDao.delete(this);
    }

    public Long getId() {
        return this.id;
    }

    public String getJid() {
        return this.jid;
    }

    public OlmSession getSession() {
        return this.session;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        myDao.refresh(this);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setSession(OlmSession session) {
        this.session = session;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        myDao.update(this);
    }
}
