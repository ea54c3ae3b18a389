/*
 * Maps Invite objects to the INVITES table for greenDAO. The two bindValues overloads write an
 * entity's seven fields to statement indexes 1 to 7, and the readEntity overloads read them back
 * from cursor columns offset to offset+6. _id is the key: an entity inserted with a null id gets
 * the SQLite row id through updateKeyAfterInsert, and getKey and hasKey report it afterwards.
 * Every field is a String or a nullable wrapper, and no column is NOT NULL, so any field may
 * round-trip as null.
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
 * DAO for table "INVITES".
 * Invites sent and received, by contact point (a jid, phone number or email).
*/
public final class InvitesDao extends AbstractDao<Invite, Long> {

    public static final String TABLENAME = "INVITES";

    /**
     * Properties of entity Invite.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * Ordinal n is cursor column offset+n and bind index n+1; for example, Alias is ordinal 3,
         * so it is bound at index 4 and read at offset+3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Contact_point = new Property(1, String.class, "contact_point", false, "CONTACT_POINT");
        public final static Property Original_contact_point = new Property(2, String.class, "original_contact_point", false, "ORIGINAL_CONTACT_POINT");
        public final static Property Alias = new Property(3, String.class, "alias", false, "ALIAS");
        public final static Property Verified = new Property(4, Boolean.class, "verified", false, "VERIFIED");
        /**
         * Stored as a plain INTEGER; this DAO does not interpret the values.
         */
        public final static Property Invite_type = new Property(5, Integer.class, "invite_type", false, "INVITE_TYPE");
        public final static Property Incoming = new Property(6, Boolean.class, "incoming", false, "INCOMING");
    }

    public InvitesDao(DaoConfig config) {
        super(config);
    }
    
    public InvitesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals. INTEGER PRIMARY KEY makes _id the row
        // id, which SQLite fills in when it is inserted as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"INVITES\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CONTACT_POINT\" TEXT," + // 1: contact_point
                "\"ORIGINAL_CONTACT_POINT\" TEXT," + // 2: original_contact_point
                "\"ALIAS\" TEXT," + // 3: alias
                "\"VERIFIED\" INTEGER," + // 4: verified
                "\"INVITE_TYPE\" INTEGER," + // 5: invite_type
                "\"INCOMING\" INTEGER);"); // 6: incoming
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"INVITES\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Invite entity) {
        // Cleared first so that each null field, which is skipped, ends up NULL rather than
        // keeping the last row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves index 1 NULL, so SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String contact_point = entity.getContact_point();
        if (contact_point != null) {
            stmt.bindString(2, contact_point);
        }
 
        String original_contact_point = entity.getOriginal_contact_point();
        if (original_contact_point != null) {
            stmt.bindString(3, original_contact_point);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(4, alias);
        }
 
        Boolean verified = entity.getVerified();
        if (verified != null) {
            // true binds 1, false binds 0, and null leaves NULL; incoming below uses the same
            // scheme.
            stmt.bindLong(5, verified ? 1L: 0L);
        }
 
        Integer invite_type = entity.getInvite_type();
        if (invite_type != null) {
            // The Integer is unboxed and widened to long. Reading uses getInt, so the values stay
            // within int range in both directions.
            stmt.bindLong(6, invite_type);
        }
 
        Boolean incoming = entity.getIncoming();
        if (incoming != null) {
            stmt.bindLong(7, incoming ? 1L: 0L);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Invite entity) {
        // Identical binding for the platform SQLiteStatement; keep it in step with the overload
        // above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String contact_point = entity.getContact_point();
        if (contact_point != null) {
            stmt.bindString(2, contact_point);
        }
 
        String original_contact_point = entity.getOriginal_contact_point();
        if (original_contact_point != null) {
            stmt.bindString(3, original_contact_point);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(4, alias);
        }
 
        Boolean verified = entity.getVerified();
        if (verified != null) {
            stmt.bindLong(5, verified ? 1L: 0L);
        }
 
        Integer invite_type = entity.getInvite_type();
        if (invite_type != null) {
            stmt.bindLong(6, invite_type);
        }
 
        Boolean incoming = entity.getIncoming();
        if (incoming != null) {
            stmt.bindLong(7, incoming ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Invite readEntity(Cursor cursor, int offset) {
        // Each value is null when its column is NULL. Booleans come back true for any nonzero
        // stored value, so 1 gives true and 0 gives false.
        Invite entity = new Invite( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // contact_point
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // original_contact_point
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // alias
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // verified
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // invite_type
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // incoming
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Invite entity, int offset) {
        // Refills an existing entity in the same column order as the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContact_point(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOriginal_contact_point(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAlias(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setVerified(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setInvite_type(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setIncoming(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
     }
    
    @Override
    public final Long updateKeyAfterInsert(Invite entity, long rowId) {
        // Writes the assigned row id back, so the entity is keyed for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Invite entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Invite entity) {
        // An entity with a null id counts as having no key.
        return entity.getId() != null;
    }

    /**
     * Updates are allowed because rows are addressed by _id.
     */
    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

}
