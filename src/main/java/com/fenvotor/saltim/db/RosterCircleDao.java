/*
 * Maps Circle entities to the ROSTER_CIRCLE table for the greenDAO base class, with bind index n +
 * 1 and cursor column offset + n for property ordinal n. The members list goes through
 * membersConverter, stored as JSON array text on the way in and parsed back into a list on the way
 * out. A null id lets SQLite choose the row id, which updateKeyAfterInsert copies back, and
 * attachEntity hands each attached Circle the DaoSession passed at construction.
 */
package com.fenvotor.saltim.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table "ROSTER_CIRCLE".
 * Roster circles (Circle); the member jids are stored as JSON text through StringListConverter.
*/
public final class RosterCircleDao extends AbstractDao<Circle, Long> {

    public static final String TABLENAME = "ROSTER_CIRCLE";

    /**
     * Properties of entity Circle.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Server_id = new Property(1, String.class, "server_id", false, "SERVER_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Members = new Property(3, java.util.List.class, "members", false, "MEMBERS");
    }

    /**
     * Stays null when the one-argument constructor is used, so attachEntity then gives the Circle
     * a null session.
     */
    private DaoSession daoSession;

    /**
     * StringListConverter holds no fields, so one instance serves every bind and read.
     */
    private final StringListConverter membersConverter = new StringListConverter();

    public RosterCircleDao(DaoConfig config) {
        super(config);
    }
    
    public RosterCircleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, running this on a database that already has the table makes
        // execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ROSTER_CIRCLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SERVER_ID\" TEXT," + // 1: server_id
                "\"NAME\" TEXT," + // 2: name
                "\"MEMBERS\" TEXT);"); // 3: members
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROSTER_CIRCLE\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Circle entity) {
        // Cleared first so a reused statement carries no value from an earlier circle; each field
        // skipped as null becomes SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String server_id = entity.getServer_id();
        if (server_id != null) {
            stmt.bindString(2, server_id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        List<String> members = entity.getMembers();
        if (members != null) {
            // Example: members a@x and b@x bind as the text ["a@x","b@x"]; an empty list binds as
            // [] and reads back as an empty list, while a null list leaves NULL and reads back as
            // null.
            stmt.bindString(4, membersConverter.convertToDatabaseValue(members));
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Circle entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String server_id = entity.getServer_id();
        if (server_id != null) {
            stmt.bindString(2, server_id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        List<String> members = entity.getMembers();
        if (members != null) {
            stmt.bindString(4, membersConverter.convertToDatabaseValue(members));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column; the key is the column at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Circle readEntity(Cursor cursor, int offset) {
        // Text in MEMBERS that is not a JSON array makes the converter throw
        // IllegalStateException, which propagates out of this method.
        Circle entity = new Circle( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : membersConverter.convertToEntityProperty(cursor.getString(offset + 3)) // members
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Circle entity, int offset) {
        // Fills an existing Circle in place, with the same column mapping and converter as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMembers(cursor.isNull(offset + 3) ? null : membersConverter.convertToEntityProperty(cursor.getString(offset + 3)));
     }
    
    @Override
    public final Long updateKeyAfterInsert(Circle entity, long rowId) {
        // Example: an insert that SQLite gives row id 3 sets the circle's id to 3 and returns 3.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Circle entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Circle entity) {
        // Needs a non-null entity; a circle with a null id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public final void attachEntity(Circle entity) {
        super.attachEntity(entity);
        // Runs after the base class has attached the entity, so the Circle gets its session only
        // once the base class has registered it.
        entity.__setDaoSession(daoSession);
    }

}
