/*
 * Maps CallParticipant entities to rows of CONFERENCE_PARTICIPANT and back for greenDAO. The
 * bindValues overloads write the four fields into a statement by 1-based index, and the readEntity
 * overloads read them from cursor columns starting at an offset, in the same order as the DDL and
 * the Properties ordinals. All four columns are nullable, so each field is bound only when
 * non-null and read back as null from NULL. The DAO keeps no session of its own and does not
 * override attachEntity, so it gives participant entities no session reference.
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
 * DAO for table "CONFERENCE_PARTICIPANT".
 * The other parties of conference calls; CALL_ID is the _id of the CALL row.
*/
public final class ConferenceParticipantDao extends AbstractDao<CallParticipant, Long> {

    public static final String TABLENAME = "CONFERENCE_PARTICIPANT";

    /**
     * Properties of entity CallParticipant.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Holds the _id of a CALL row; the DDL declares no foreign key, so the database neither
         * checks that the call exists nor removes participants along with it.
         */
        public final static Property Call_id = new Property(1, Long.class, "call_id", false, "CALL_ID");
        public final static Property Jid = new Property(2, String.class, "jid", false, "JID");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
    }

    public ConferenceParticipantDao(DaoConfig config) {
        super(config);
    }
    
    public ConferenceParticipantDao(DaoConfig config, DaoSession daoSession) {
        // The session goes only to the base class; nothing in this DAO keeps it.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Example: true yields CREATE TABLE IF NOT EXISTS "CONFERENCE_PARTICIPANT" (...); false
        // makes SQLite fail when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONFERENCE_PARTICIPANT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CALL_ID\" INTEGER," + // 1: call_id
                "\"JID\" TEXT," + // 2: jid
                "\"NICKNAME\" TEXT);"); // 3: nickname
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONFERENCE_PARTICIPANT\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, CallParticipant entity) {
        // Resets all parameters to NULL, so a null field skipped below is stored as NULL rather
        // than a value left over from an earlier bind on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id inserts NULL into the INTEGER PRIMARY KEY, and SQLite assigns the next
        // rowid.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long call_id = entity.getCall_id();
        if (call_id != null) {
            stmt.bindLong(2, call_id);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(3, jid);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, CallParticipant entity) {
        // Same mapping as the DatabaseStatement overload above; keep the two in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long call_id = entity.getCall_id();
        if (call_id != null) {
            stmt.bindLong(2, call_id);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(3, jid);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this table's columns, at offset itself; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CallParticipant readEntity(Cursor cursor, int offset) {
        // With offset 0 the columns map straight through: id from 0, call_id from 1, jid from 2,
        // nickname from 3.
        CallParticipant entity = new CallParticipant( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // call_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // jid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // nickname
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CallParticipant entity, int offset) {
        // Refills an existing instance in place, with the same column offsets as the two-argument
        // version.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCall_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setJid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    public final Long updateKeyAfterInsert(CallParticipant entity, long rowId) {
        // The returned rowId equals the stored _id because that column is the rowid alias, so the
        // entity now holds its real key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CallParticipant entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CallParticipant entity) {
        // A null id marks a participant not yet inserted; the entity itself must not be null.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        // True tells greenDAO the entity's fields can be set after construction, which
        // updateKeyAfterInsert and the in-place readEntity depend on.
        return true;
    }

}
