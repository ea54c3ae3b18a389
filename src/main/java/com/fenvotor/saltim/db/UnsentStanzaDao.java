/*
 * Maps UnsentStanza entities to the UNSENT_STANZA table for the greenDAO base class, with bind
 * index n + 1 and cursor column offset + n for property ordinal n. The stanza id and its XML are
 * stored as plain TEXT with no constraint, so the same stanza id can appear in more than one row.
 * There are no converters, and each null field becomes SQL NULL.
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
 * DAO for table "UNSENT_STANZA".
 * Stanzas written while offline, kept as XML until they are sent.
*/
public final class UnsentStanzaDao extends AbstractDao<UnsentStanza, Long> {

    public static final String TABLENAME = "UNSENT_STANZA";

    /**
     * Properties of entity UnsentStanza.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Stanza_id = new Property(1, String.class, "stanza_id", false, "STANZA_ID");
        public final static Property Stanza_xml = new Property(2, String.class, "stanza_xml", false, "STANZA_XML");
    }

    public UnsentStanzaDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; no field keeps it and there is no attachEntity
     * override.
     */
    public UnsentStanzaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, running this on a database that already has the table makes
        // execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"UNSENT_STANZA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"STANZA_ID\" TEXT," + // 1: stanza_id
                "\"STANZA_XML\" TEXT);"); // 2: stanza_xml
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table also deletes every stanza still queued in it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UNSENT_STANZA\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, UnsentStanza entity) {
        // Cleared first so a reused statement carries no value from an earlier stanza.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so SQLite assigns the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String stanza_id = entity.getStanza_id();
        if (stanza_id != null) {
            stmt.bindString(2, stanza_id);
        }
 
        String stanza_xml = entity.getStanza_xml();
        if (stanza_xml != null) {
            stmt.bindString(3, stanza_xml);
        }
    }

    /**
     * Binds the same columns as the overload above, for a raw Android statement; the two must stay
     * in step.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, UnsentStanza entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String stanza_id = entity.getStanza_id();
        if (stanza_id != null) {
            stmt.bindString(2, stanza_id);
        }
 
        String stanza_xml = entity.getStanza_xml();
        if (stanza_xml != null) {
            stmt.bindString(3, stanza_xml);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column; the key is the column at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public UnsentStanza readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order id, stanza_id, stanza_xml, matching the bind indices 1
        // to 3.
        UnsentStanza entity = new UnsentStanza( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stanza_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // stanza_xml
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UnsentStanza entity, int offset) {
        // Fills an existing entity in place, with the same column mapping as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStanza_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStanza_xml(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    public final Long updateKeyAfterInsert(UnsentStanza entity, long rowId) {
        // Example: an insert that SQLite gives row id 12 sets the stanza's id to 12 and returns
        // 12, so it can later be deleted by that key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(UnsentStanza entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UnsentStanza entity) {
        // Needs a non-null entity; a stanza with a null id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

}
