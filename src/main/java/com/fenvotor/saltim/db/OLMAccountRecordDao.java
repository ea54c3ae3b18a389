/*
 * Maps OlmAccountRecord objects to the OLMACCOUNT_RECORD table for greenDAO; each row has an _id
 * key, a NOT NULL pushed-pre-keys flag and the account as a BLOB. When binding, accountConverter
 * turns the OlmAccount into bytes, and when reading, the same converter rebuilds it from the
 * bytes. A null account is stored as NULL without calling the converter. Inserts leave a null id
 * for SQLite to fill, and updateKeyAfterInsert copies the row id back.
 */
package com.fenvotor.saltim.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import org.matrix.olm.OlmAccount;

/**
 * DAO for table "OLMACCOUNT_RECORD".
 * The Olm account of this device, stored as bytes through OlmAccountRecord.AccountConverter.
*/
public final class OLMAccountRecordDao extends AbstractDao<OlmAccountRecord, Long> {

    public static final String TABLENAME = "OLMACCOUNT_RECORD";

    /**
     * Properties of entity OlmAccountRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A primitive boolean: always bound as 1 or 0 and read without a null check, matching the
         * NOT NULL column.
         */
        public final static Property HasPushedPreKeys = new Property(1, boolean.class, "hasPushedPreKeys", false, "HAS_PUSHED_PRE_KEYS");
        /**
         * OlmAccount has no column type of its own; it reaches the BLOB column only through
         * accountConverter.
         */
        public final static Property Account = new Property(2, OlmAccount.class, "account", false, "ACCOUNT");
    }

    private DaoSession daoSession;

    /**
     * One converter per DAO instance, shared by both bindValues overloads and both readEntity
     * overloads.
     */
    private final OlmAccountRecord.AccountConverter accountConverter = new OlmAccountRecord.AccountConverter();

    public OLMAccountRecordDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session kept here is used only by attachEntity; with the one-argument constructor it
     * stays null.
     */
    public OLMAccountRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"OLMACCOUNT_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"HAS_PUSHED_PRE_KEYS\" INTEGER NOT NULL ," + // 1: hasPushedPreKeys
                "\"ACCOUNT\" BLOB);"); // 2: account
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OLMACCOUNT_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, OlmAccountRecord entity) {
        // Cleared first, so a null id or account leaves its index NULL instead of holding the
        // previous row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getHasPushedPreKeys() ? 1L: 0L);
 
        OlmAccount account = entity.getAccount();
        // The converter is called only for a non-null account, so it never receives null here.
        if (account != null) {
            stmt.bindBlob(3, accountConverter.convertToDatabaseValue(account));
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, OlmAccountRecord entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getHasPushedPreKeys() ? 1L: 0L);
 
        OlmAccount account = entity.getAccount();
        if (account != null) {
            stmt.bindBlob(3, accountConverter.convertToDatabaseValue(account));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public OlmAccountRecord readEntity(Cursor cursor, int offset) {
        // The blob is handed to the converter only when the column is not NULL; otherwise the
        // account is null.
        OlmAccountRecord entity = new OlmAccountRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // hasPushedPreKeys
            cursor.isNull(offset + 2) ? null : accountConverter.convertToEntityProperty(cursor.getBlob(offset + 2)) // account
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, OlmAccountRecord entity, int offset) {
        // Refills an existing entity in the same column order as the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHasPushedPreKeys(cursor.getShort(offset + 1) != 0);
        entity.setAccount(cursor.isNull(offset + 2) ? null : accountConverter.convertToEntityProperty(cursor.getBlob(offset + 2)));
     }
    
    @Override
    public final Long updateKeyAfterInsert(OlmAccountRecord entity, long rowId) {
        // Writes the assigned row id back, so the entity has a key for later updates.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(OlmAccountRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OlmAccountRecord entity) {
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public final void attachEntity(OlmAccountRecord entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

}
