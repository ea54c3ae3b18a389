/*
 * Maps GroupInvitee objects to rows of the GUEST table for greenDAO. The two bindValues overloads
 * write alias, jid, state and inviter to statement indexes 1 to 4, and the readEntity overloads
 * read them back from cursor columns offset to offset+3. The key type is Void: readKey, getKey and
 * updateKeyAfterInsert return null, and hasKey and isEntityUpdateable return false. greenDAO
 * therefore handles these rows only as keyless values.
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
 * DAO for table "GUEST".
 * Guests of the roster (GroupInvitee). The table has no key column, so rows can be inserted,
 * listed and deleted, but not loaded by key or updated.
*/
public final class GuestDao extends AbstractDao<GroupInvitee, Void> {

    public static final String TABLENAME = "GUEST";

    /**
     * Properties of entity GroupInvitee.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        public final static Property Alias = new Property(0, String.class, "alias", false, "ALIAS");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property State = new Property(2, String.class, "state", false, "STATE");
        /**
         * A primitive boolean, so the column is NOT NULL, and the value is always bound and read
         * without a null check.
         */
        public final static Property Inviter = new Property(3, boolean.class, "inviter", false, "INVITER");
    }

    public GuestDao(DaoConfig config) {
        super(config);
    }
    
    public GuestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No _id or primary key column is declared, so nothing in this DAO can address a single
        // row by key.
        db.execSQL("CREATE TABLE " + constraint + "\"GUEST\" (" + //
                "\"ALIAS\" TEXT," + // 0: alias
                "\"JID\" TEXT," + // 1: jid
                "\"STATE\" TEXT," + // 2: state
                "\"INVITER\" INTEGER NOT NULL );"); // 3: inviter
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GUEST\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, GroupInvitee entity) {
        // Clearing first makes each skipped null string NULL, rather than leaving the value bound
        // for the previous row.
        stmt.clearBindings();
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(1, alias);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(3, state);
        }
        // Stored as 1 for true and 0 for false; it reads back as true for any nonzero value.
        stmt.bindLong(4, entity.getInviter() ? 1L: 0L);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, GroupInvitee entity) {
        // Must stay in step with the DatabaseStatement overload above.
        stmt.clearBindings();
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(1, alias);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(3, state);
        }
        stmt.bindLong(4, entity.getInviter() ? 1L: 0L);
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    @Override
    public GroupInvitee readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal. The inviter column skips the null check
        // because it is NOT NULL.
        GroupInvitee entity = new GroupInvitee( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // alias
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // state
            cursor.getShort(offset + 3) != 0 // inviter
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GroupInvitee entity, int offset) {
        entity.setAlias(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setState(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setInviter(cursor.getShort(offset + 3) != 0);
     }
    
    /**
     * The rowId is discarded because the entity has no field to hold it.
     */
    @Override
    public final Void updateKeyAfterInsert(GroupInvitee entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    @Override
    public Void getKey(GroupInvitee entity) {
        return null;
    }

    @Override
    public boolean hasKey(GroupInvitee entity) {
        // The table has no key column.
        return false;
    }

    /**
     * Returning false keeps greenDAO from updating these rows, since no key exists for a WHERE
     * clause.
     */
    @Override    
    public final boolean isEntityUpdateable() {
        return false;
    }

}
