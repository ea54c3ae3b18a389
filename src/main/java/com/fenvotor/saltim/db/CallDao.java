/*
 * Maps Call entities to rows of the CALL table for greenDAO and back. createTable and dropTable
 * manage the schema; the two bindValues overloads write an entity's fields into a statement by
 * 1-based index, and the two readEntity overloads build or refill an entity from cursor columns
 * starting at a given offset. Column order is shared by the DDL, the Properties ordinals, the bind
 * indices (ordinal plus one) and the cursor offsets, so all four must change together. Dates are
 * kept as epoch milliseconds and Booleans as 0/1 integers, and a null wrapper field becomes SQL
 * NULL. Entities this DAO attaches receive the DaoSession it was built with.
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
 * DAO for table "CALL".
 * The call log. Contact_id is NOT NULL because Call holds it as a primitive; contact_jid is the
 * contact the log shows.
*/
public final class CallDao extends AbstractDao<Call, Long> {

    /**
     * Name of the table this DAO maps; createTable and dropTable spell the quoted "CALL" literal
     * themselves rather than reading this constant, so a rename must touch all three.
     */
    public static final String TABLENAME = "CALL";

    /**
     * Properties of entity Call.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * Each Property's first argument is its column position: readEntity reads it at offset
         * plus that number, and bindValues binds it at that number plus one. Id is the only
         * primary-key property and maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Call_id = new Property(1, String.class, "call_id", false, "CALL_ID");
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property Incoming = new Property(3, Boolean.class, "incoming", false, "INCOMING");
        public final static Property Missed = new Property(4, Boolean.class, "missed", false, "MISSED");
        public final static Property Duration = new Property(5, Long.class, "duration", false, "DURATION");
        public final static Property Conference = new Property(6, Boolean.class, "conference", false, "CONFERENCE");
        public final static Property HasBeenViewed = new Property(7, Boolean.class, "hasBeenViewed", false, "HAS_BEEN_VIEWED");
        /**
         * Declared with long.class, unlike the wrapper types above, in step with the NOT NULL
         * column, the unconditional bind and the read without a null check.
         */
        public final static Property Contact_id = new Property(8, long.class, "contact_id", false, "CONTACT_ID");
        public final static Property Contact_jid = new Property(9, String.class, "contact_jid", false, "CONTACT_JID");
    }

    /**
     * Kept only so attachEntity can hand it to each entity; it stays null when the one-argument
     * constructor is used.
     */
    private DaoSession daoSession;

    public CallDao(DaoConfig config) {
        super(config);
    }
    
    public CallDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Example: true yields CREATE TABLE IF NOT EXISTS "CALL" (...), which does nothing on an
        // existing table; false makes SQLite fail when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CALL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CALL_ID\" TEXT," + // 1: call_id
                "\"DATE\" INTEGER," + // 2: date
                "\"INCOMING\" INTEGER," + // 3: incoming
                "\"MISSED\" INTEGER," + // 4: missed
                "\"DURATION\" INTEGER," + // 5: duration
                "\"CONFERENCE\" INTEGER," + // 6: conference
                "\"HAS_BEEN_VIEWED\" INTEGER," + // 7: hasBeenViewed
                "\"CONTACT_ID\" INTEGER NOT NULL ," + // 8: contact_id
                "\"CONTACT_JID\" TEXT);"); // 9: contact_jid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQLite error instead
        // of being skipped.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CALL\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Call entity) {
        // Resets every parameter to NULL first, so a null field left unbound below goes in as NULL
        // instead of keeping a value bound for an earlier entity on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so _id goes in as NULL and SQLite, treating an INTEGER
        // PRIMARY KEY as the rowid, assigns a new one; a set id is used as given.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String call_id = entity.getCall_id();
        if (call_id != null) {
            stmt.bindString(2, call_id);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date from that same
            // number.
            stmt.bindLong(3, date.getTime());
        }
 
        Boolean incoming = entity.getIncoming();
        if (incoming != null) {
            // Booleans go in as 1 or 0 and a null Boolean stays NULL, so three states survive a
            // round trip: true to 1 to true, false to 0 to false, null to NULL to null.
            stmt.bindLong(4, incoming ? 1L: 0L);
        }
 
        Boolean missed = entity.getMissed();
        if (missed != null) {
            stmt.bindLong(5, missed ? 1L: 0L);
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(6, duration);
        }
 
        Boolean conference = entity.getConference();
        if (conference != null) {
            stmt.bindLong(7, conference ? 1L: 0L);
        }
 
        Boolean hasBeenViewed = entity.getHasBeenViewed();
        if (hasBeenViewed != null) {
            stmt.bindLong(8, hasBeenViewed ? 1L: 0L);
        }
        // Bound without a null check because the getter returns a primitive; with the NOT NULL
        // column this is the one value every row must carry.
        stmt.bindLong(9, entity.getContact_id());
 
        String contact_jid = entity.getContact_jid();
        if (contact_jid != null) {
            stmt.bindString(10, contact_jid);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Call entity) {
        // Same mapping as the DatabaseStatement overload above, for a plain Android statement; a
        // change to one must be repeated in the other.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String call_id = entity.getCall_id();
        if (call_id != null) {
            stmt.bindString(2, call_id);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date.getTime());
        }
 
        Boolean incoming = entity.getIncoming();
        if (incoming != null) {
            stmt.bindLong(4, incoming ? 1L: 0L);
        }
 
        Boolean missed = entity.getMissed();
        if (missed != null) {
            stmt.bindLong(5, missed ? 1L: 0L);
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(6, duration);
        }
 
        Boolean conference = entity.getConference();
        if (conference != null) {
            stmt.bindLong(7, conference ? 1L: 0L);
        }
 
        Boolean hasBeenViewed = entity.getHasBeenViewed();
        if (hasBeenViewed != null) {
            stmt.bindLong(8, hasBeenViewed ? 1L: 0L);
        }
        stmt.bindLong(9, entity.getContact_id());
 
        String contact_jid = entity.getContact_jid();
        if (contact_jid != null) {
            stmt.bindString(10, contact_jid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor; the key is the first of them,
        // returned as null when _id is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Call readEntity(Cursor cursor, int offset) {
        // Column N of this table is read at offset plus N: with offset 10 in a wider result, id
        // comes from column 10 and contact_jid from column 19. Boolean columns read any nonzero
        // value as true.
        Call entity = new Call( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // call_id
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // date
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // incoming
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // missed
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // duration
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // conference
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // hasBeenViewed
            cursor.getLong(offset + 8), // contact_id
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // contact_jid
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Call entity, int offset) {
        // Refills an existing instance in place, with the same null and Boolean rules as the
        // two-argument version.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCall_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setIncoming(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setMissed(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setDuration(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setConference(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setHasBeenViewed(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        // No isNull check here, matching the NOT NULL column and the primitive setter.
        entity.setContact_id(cursor.getLong(offset + 8));
        entity.setContact_jid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    @Override
    public final Long updateKeyAfterInsert(Call entity, long rowId) {
        // rowId is the value SQLite returned for the insert; since _id is INTEGER PRIMARY KEY it
        // equals the stored _id, so the entity now carries its real key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Call entity) {
        // Returns null for a null entity rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Call entity) {
        // A null id means the entity has not been inserted yet; unlike getKey, this expects a
        // non-null entity.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        // True tells greenDAO the entity's fields may be written after construction, which
        // updateKeyAfterInsert and the three-argument readEntity rely on.
        return true;
    }

    @Override
    public final void attachEntity(Call entity) {
        // The base attach runs first, then the entity receives this DAO's session, which is null
        // if the one-argument constructor built the DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

}
