/*
 * Stores an Olm account as one greenDAO entity, together with a flag that records whether its
 * prekeys have been pushed. The nested AccountConverter turns an OlmAccount into a byte array and
 * back through ChatHelpers, so the account's data lives in a single binary column. As with the
 * other entities, delete, refresh and update need __setDaoSession to have cached the DAO first.
 */
package com.fenvotor.saltim.db;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.converter.PropertyConverter;
import org.matrix.olm.OlmAccount;

import app.chat2.ChatHelpers;

public final class OlmAccountRecord {

    private Long id;

    /** true if we have pushed prekeys */
    private boolean hasPushedPreKeys;

    /**
     * Kept as a live object in memory; AccountConverter maps this type to and from byte[].
     */
    private OlmAccount account;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient OLMAccountRecordDao myDao;
    
    /**
     * Stateless, and both directions delegate to ChatHelpers, so a stored value reads back
     * correctly only if deserialize reverses serialize.
     */
    public static final class AccountConverter implements PropertyConverter<OlmAccount, byte[]> {
        @Override
        public byte[] convertToDatabaseValue(OlmAccount object) {
            return ChatHelpers.serialize(object);
        }

        @Override
        public OlmAccount convertToEntityProperty(byte[] bytesFromDb) {
            // The cast throws ClassCastException if the stored bytes deserialize to something
            // other than an OlmAccount.
            return (OlmAccount) ChatHelpers.deserialize(bytesFromDb);
        }
    }


    /**
     * Stores the arguments as given; account may be null.
     */
    public OlmAccountRecord(final Long id,
                            final boolean hasPushedPreKeys,
                            final OlmAccount account)
    {
        this.id = id;
        this.hasPushedPreKeys = hasPushedPreKeys;
        this.account = account;
    }

    /**
     * Leaves id and account null and hasPushedPreKeys false, the default for a primitive boolean.
     */
    public OlmAccountRecord() {
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(final DaoSession newSession) {
        this.daoSession = newSession;
        myDao = newSession != null ? newSession.getOLMAccountRecordDao() : null;
    }

    public void delete() {
        // Shared guard: with no attached session, myDao is null and the call fails with
        // DaoException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        myDao.delete(this);
    }

    public OlmAccount getAccount() {
        return this.account;
    }

    public boolean getHasPushedPreKeys() {
        return this.hasPushedPreKeys;
    }

    public Long getId() {
        return this.id;
    }

    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        myDao.refresh(this);
    }

    public void setAccount(OlmAccount account) {
        this.account = account;
    }

    public void setHasPushedPreKeys(boolean hasPushedPreKeys) {
        this.hasPushedPreKeys = hasPushedPreKeys;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        myDao.update(this);
    }
}
