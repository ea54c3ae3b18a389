/*
 * Maps Olm session records to the OLMSESSION_RECORD table for the greenDAO base class, which calls
 * these methods when it inserts, updates, loads or deletes rows. Each field keeps one position in
 * every method: property ordinal n, bind index n + 1 and cursor column offset + n, so id, jid,
 * sessionId and session must stay in that order everywhere. The session passes through the shared
 * sessionConverter, as a BLOB on the way in and back to an OlmSession on the way out. A null id
 * lets SQLite pick the row id, which updateKeyAfterInsert then writes back into the entity.
 */
package com.fenvotor.saltim.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import org.matrix.olm.OlmSession;

/**
 * DAO for table "OLMSESSION_RECORD".
 * Olm sessions with other devices, by jid and session id, stored as bytes through
 * OlmSessionRecord.SessionConverter.
*/
public final class OLMSessionRecordDao extends AbstractDao<OlmSessionRecord, Long> {

    public static final String TABLENAME = "OLMSESSION_RECORD";

    /**
     * Properties of entity OlmSessionRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property SessionId = new Property(2, String.class, "sessionId", false, "SESSION_ID");
        public final static Property Session = new Property(3, OlmSession.class, "session", false, "SESSION");
    }

    /**
     * Stays null when the one-argument constructor is used, so attachEntity then hands the entity
     * a null session.
     */
    private DaoSession daoSession;

    /**
     * One converter instance serves both bindValues overloads and both readEntity methods.
     */
    private final OlmSessionRecord.SessionConverter sessionConverter = new OlmSessionRecord.SessionConverter();

    public OLMSessionRecordDao(DaoConfig config) {
        super(config);
    }
    
    public OLMSessionRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on a database that already has the
        // table; with false, creating it a second time makes execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"OLMSESSION_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"JID\" TEXT," + // 1: jid
                "\"SESSION_ID\" TEXT," + // 2: sessionId
                "\"SESSION\" BLOB);"); // 3: session
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OLMSESSION_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, OlmSessionRecord entity) {
        // A reused statement keeps its earlier bindings, so it is cleared first; every field
        // skipped below as null is then written as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so the INTEGER PRIMARY KEY column gets a fresh row
        // id from SQLite on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(3, sessionId);
        }
 
        OlmSession session = entity.getSession();
        if (session != null) {
            // The converter runs only when a session is present, so a record without one stores
            // NULL.
            stmt.bindBlob(4, sessionConverter.convertToDatabaseValue(session));
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, OlmSessionRecord entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(3, sessionId);
        }
 
        OlmSession session = entity.getSession();
        if (session != null) {
            stmt.bindBlob(4, sessionConverter.convertToDatabaseValue(session));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column; the key is the column at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public OlmSessionRecord readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order id, jid, sessionId, session, matching the bind indices
        // 1 to 4.
        OlmSessionRecord entity = new OlmSessionRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sessionId
            cursor.isNull(offset + 3) ? null : sessionConverter.convertToEntityProperty(cursor.getBlob(offset + 3)) // session
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, OlmSessionRecord entity, int offset) {
        // Fills an existing entity in place, with the same column mapping as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSessionId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSession(cursor.isNull(offset + 3) ? null : sessionConverter.convertToEntityProperty(cursor.getBlob(offset + 3)));
     }
    
    @Override
    public final Long updateKeyAfterInsert(OlmSessionRecord entity, long rowId) {
        // Example: an insert that SQLite gives row id 7 sets the entity's id to 7 and returns 7,
        // so hasKey is true from then on.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(OlmSessionRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OlmSessionRecord entity) {
        // Needs a non-null entity; a record whose id is null counts as not yet stored.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public final void attachEntity(OlmSessionRecord entity) {
        super.attachEntity(entity);
        // Runs after the base class has attached the entity, giving it the DaoSession this DAO was
        // built with.
        entity.__setDaoSession(daoSession);
    }

}
