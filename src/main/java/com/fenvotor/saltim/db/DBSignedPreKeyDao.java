/*
 * Maps each DBSignedPreKey to a three-column SQLite row for greenDAO: an id, a numeric key id and
 * the record bytes. Writes pass through the two bindValues overloads and reads through readEntity,
 * which all use one column order. Properties ordinal n is cursor column offset+n and bind
 * parameter n+1. Inserting fills the id through updateKeyAfterInsert, after which getKey and
 * hasKey report it.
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
 * DAO for table "DBSIGNED_PRE_KEY".
 * Signed pre-keys of this device, each kept as its serialized record.
*/
public final class DBSignedPreKeyDao extends AbstractDao<DBSignedPreKey, Long> {

    /**
     * Must match the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "DBSIGNED_PRE_KEY";

    /**
     * Properties of entity DBSignedPreKey.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set; the ordinals 0 to 2 here fix the column order
         * used by every bind and read below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PreKeyId = new Property(1, Integer.class, "preKeyId", false, "PRE_KEY_ID");
        public final static Property SerializedSignedPreKeyRecord = new Property(2, byte[].class, "serializedSignedPreKeyRecord", false, "SERIALIZED_SIGNED_PRE_KEY_RECORD");
    }

    public DBSignedPreKeyDao(DaoConfig config) {
        super(config);
    }
    
    public DBSignedPreKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The IF NOT EXISTS prefix lets this run when the table is already present; without it
        // SQLite rejects a duplicate table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The record is a BLOB with no length limit or NOT NULL constraint, so an entity with no
        // bytes stores NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DBSIGNED_PRE_KEY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PRE_KEY_ID\" INTEGER," + // 1: preKeyId
                "\"SERIALIZED_SIGNED_PRE_KEY_RECORD\" BLOB);"); // 2: serializedSignedPreKeyRecord
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBSIGNED_PRE_KEY\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, DBSignedPreKey entity) {
        // Drops the bindings of the last entity written with this statement so that any field
        // skipped below ends up NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With no id, parameter 1 stays NULL and the INTEGER PRIMARY KEY column receives a new row
        // id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer preKeyId = entity.getPreKeyId();
        if (preKeyId != null) {
            stmt.bindLong(2, preKeyId);
        }
 
        byte[] serializedSignedPreKeyRecord = entity.getSerializedSignedPreKeyRecord();
        if (serializedSignedPreKeyRecord != null) {
            // The byte array is bound as a BLOB and comes back through getBlob in readEntity.
            stmt.bindBlob(3, serializedSignedPreKeyRecord);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, DBSignedPreKey entity) {
        // Same binding as the DatabaseStatement overload, for a raw Android statement; keep both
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
 
        byte[] serializedSignedPreKeyRecord = entity.getSerializedSignedPreKeyRecord();
        if (serializedSignedPreKeyRecord != null) {
            stmt.bindBlob(3, serializedSignedPreKeyRecord);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the id at the start of this entity's columns, which need not be column 0 of the
        // cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DBSignedPreKey readEntity(Cursor cursor, int offset) {
        // Reads columns offset+0 to offset+2 in the Properties order, with SQL NULL kept as Java
        // null; a preKeyId of 7 stored as INTEGER returns as Integer 7.
        DBSignedPreKey entity = new DBSignedPreKey( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // preKeyId
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2) // serializedSignedPreKeyRecord
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DBSignedPreKey entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPreKeyId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSerializedSignedPreKeyRecord(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
     }
    
    @Override
    public final Long updateKeyAfterInsert(DBSignedPreKey entity, long rowId) {
        // Stores the id SQLite assigned, so this entity can be updated or deleted afterward.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DBSignedPreKey entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBSignedPreKey entity) {
        // Reports whether the entity already has an id, either one it was given or one written
        // back after insert.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

}
