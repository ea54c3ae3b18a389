/*
 * Maps each DBPreKey to one row of a five-column SQLite table for greenDAO. createTable and
 * dropTable manage the schema, the two bindValues overloads copy an entity's fields into statement
 * parameters on write, and the readEntity methods rebuild entities from a cursor on read. All of
 * these share one column order: Properties ordinal n is cursor column offset+n and bind parameter
 * n+1, so the CREATE TABLE list, Properties, binders and readers must change together. After an
 * insert, updateKeyAfterInsert writes the new row id back, and getKey and hasKey then report it.
 */
package com.fenvotor.saltim.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBPRE_KEY".
 * One-time pre-keys of this device, each kept as its serialized record.
*/
public final class DBPreKeyDao extends AbstractDao<DBPreKey, Long> {

    /**
     * Must equal the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "DBPRE_KEY";

    /**
     * Properties of entity DBPreKey.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * The first argument is the column ordinal shared by the reads and writes below; true
         * marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PreKeyId = new Property(1, Integer.class, "preKeyId", false, "PRE_KEY_ID");
        public final static Property UserJid = new Property(2, String.class, "userJid", false, "USER_JID");
        public final static Property SerializedPreKeyRecord = new Property(3, byte[].class, "serializedPreKeyRecord", false, "SERIALIZED_PRE_KEY_RECORD");
        /**
         * A nullable Boolean, so the column can hold NULL as well as 0 or 1.
         */
        public final static Property HasBeenShared = new Property(4, Boolean.class, "hasBeenShared", false, "HAS_BEEN_SHARED");
    }

    public DBPreKeyDao(DaoConfig config) {
        super(config);
    }
    
    public DBPreKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS, so running it against
        // an existing schema succeeds without changing anything.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the row id and assigns one when the
        // insert leaves it NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DBPRE_KEY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PRE_KEY_ID\" INTEGER," + // 1: preKeyId
                "\"USER_JID\" TEXT," + // 2: userJid
                "\"SERIALIZED_PRE_KEY_RECORD\" BLOB," + // 3: serializedPreKeyRecord
                "\"HAS_BEEN_SHARED\" INTEGER);"); // 4: hasBeenShared
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBPRE_KEY\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, DBPreKey entity) {
        // A reused statement still holds the previous entity's values; clearing them first means a
        // null field below is written as NULL rather than as the earlier row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so SQLite chooses the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer preKeyId = entity.getPreKeyId();
        if (preKeyId != null) {
            stmt.bindLong(2, preKeyId);
        }
 
        String userJid = entity.getUserJid();
        if (userJid != null) {
            stmt.bindString(3, userJid);
        }
 
        byte[] serializedPreKeyRecord = entity.getSerializedPreKeyRecord();
        if (serializedPreKeyRecord != null) {
            stmt.bindBlob(4, serializedPreKeyRecord);
        }
 
        Boolean hasBeenShared = entity.getHasBeenShared();
        if (hasBeenShared != null) {
            // Written as 1 or 0; a null Boolean leaves the column NULL.
            stmt.bindLong(5, hasBeenShared ? 1L: 0L);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, DBPreKey entity) {
        // Repeats the DatabaseStatement binding for a raw Android statement; the two must stay
        // identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer preKeyId = entity.getPreKeyId();
        if (preKeyId != null) {
            stmt.bindLong(2, preKeyId);
        }
 
        String userJid = entity.getUserJid();
        if (userJid != null) {
            stmt.bindString(3, userJid);
        }
 
        byte[] serializedPreKeyRecord = entity.getSerializedPreKeyRecord();
        if (serializedPreKeyRecord != null) {
            stmt.bindBlob(4, serializedPreKeyRecord);
        }
 
        Boolean hasBeenShared = entity.getHasBeenShared();
        if (hasBeenShared != null) {
            stmt.bindLong(5, hasBeenShared ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets this entity's columns start partway through a wider cursor row, so the key
        // is read at offset+0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DBPreKey readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow columns offset+0 to offset+4; SQL NULL stays Java null, and
        // any nonzero hasBeenShared reads as true, e.g. 1 gives true and 0 gives false.
        DBPreKey entity = new DBPreKey( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // preKeyId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userJid
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3), // serializedPreKeyRecord
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // hasBeenShared
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DBPreKey entity, int offset) {
        // Overwrites every field of an existing instance, using the same mapping as the
        // constructing overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPreKeyId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUserJid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSerializedPreKeyRecord(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setHasBeenShared(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
     }
    
    @Override
    public final Long updateKeyAfterInsert(DBPreKey entity, long rowId) {
        // rowId is the id SQLite assigned on insert; without storing it, later updates and deletes
        // could not locate this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DBPreKey entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBPreKey entity) {
        // True once an id exists, whether set before the insert or written back by
        // updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

}
