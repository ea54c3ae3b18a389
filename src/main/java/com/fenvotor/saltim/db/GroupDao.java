/*
 * Maps Group2 entities to an 18-column SQLite table for greenDAO and gives every loaded or
 * inserted entity this DAO's session. createTable and dropTable manage the schema, the two
 * bindValues overloads write an entity into statement parameters, and the readEntity methods
 * rebuild one from a cursor; all share the column order fixed by Properties, where ordinal n is
 * cursor column offset+n and bind parameter n+1. Primitive fields (muted, removed, broadcast,
 * has_forward_permission, message_ttl, unread) map to NOT NULL columns and are always bound, while
 * wrapper, String and Date fields may be NULL. Dates are kept as epoch milliseconds and booleans
 * as 0 or 1. The daoSession field is set only by the two-argument constructor and is passed on in
 * attachEntity.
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
 * DAO for table "GROUP".
 * Groups and broadcast channels (BROADCAST = 1). GROUP is an SQL keyword; greenDAO quotes the
 * table name in every statement it builds.
*/
public final class GroupDao extends AbstractDao<Group2, Long> {

    /**
     * Used quoted in createTable and dropTable; the literal there must match this name.
     */
    public static final String TABLENAME = "GROUP";

    /**
     * Properties of entity Group2.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * The first argument is the column ordinal and must follow the CREATE TABLE order; only Id
         * carries the primary-key flag.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        /**
         * Primitive boolean, so the column is NOT NULL and is bound on every write.
         */
        public final static Property Muted = new Property(3, boolean.class, "muted", false, "MUTED");
        /**
         * A Date field; the column holds its getTime() value in milliseconds.
         */
        public final static Property Created_at = new Property(4, java.util.Date.class, "created_at", false, "CREATED_AT");
        public final static Property Updated_at = new Property(5, java.util.Date.class, "updated_at", false, "UPDATED_AT");
        public final static Property Joined = new Property(6, Boolean.class, "joined", false, "JOINED");
        public final static Property CreatorJid = new Property(7, String.class, "creatorJid", false, "CREATOR_JID");
        public final static Property CreatorAlias = new Property(8, String.class, "creatorAlias", false, "CREATOR_ALIAS");
        /**
         * Boolean wrapper, unlike the primitive flags, so this column can be NULL, 0 or 1.
         */
        public final static Property Disbanded = new Property(9, Boolean.class, "disbanded", false, "DISBANDED");
        public final static Property Removed = new Property(10, boolean.class, "removed", false, "REMOVED");
        public final static Property Admin = new Property(11, Boolean.class, "admin", false, "ADMIN");
        public final static Property Broadcast = new Property(12, boolean.class, "broadcast", false, "BROADCAST");
        public final static Property Has_forward_permission = new Property(13, boolean.class, "has_forward_permission", false, "HAS_FORWARD_PERMISSION");
        /**
         * Primitive long, stored unchanged in a NOT NULL INTEGER column.
         */
        public final static Property Message_ttl = new Property(14, long.class, "message_ttl", false, "MESSAGE_TTL");
        public final static Property Severity_levels = new Property(15, String.class, "severity_levels", false, "SEVERITY_LEVELS");
        public final static Property Unread = new Property(16, boolean.class, "unread", false, "UNREAD");
        public final static Property Image = new Property(17, String.class, "image", false, "IMAGE");
    }

    /**
     * Stays null when the one-argument constructor is used; attachEntity passes whatever is here
     * to each entity.
     */
    private DaoSession daoSession;

    public GroupDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Only this constructor records the session for attachEntity.
     */
    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS makes creation succeed when the table already exists instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The quotes around GROUP are required, since the bare word is SQL syntax; each primitive
        // field's column is NOT NULL and the rest allow NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"JID\" TEXT," + // 1: jid
                "\"NAME\" TEXT," + // 2: name
                "\"MUTED\" INTEGER NOT NULL ," + // 3: muted
                "\"CREATED_AT\" INTEGER," + // 4: created_at
                "\"UPDATED_AT\" INTEGER," + // 5: updated_at
                "\"JOINED\" INTEGER," + // 6: joined
                "\"CREATOR_JID\" TEXT," + // 7: creatorJid
                "\"CREATOR_ALIAS\" TEXT," + // 8: creatorAlias
                "\"DISBANDED\" INTEGER," + // 9: disbanded
                "\"REMOVED\" INTEGER NOT NULL ," + // 10: removed
                "\"ADMIN\" INTEGER," + // 11: admin
                "\"BROADCAST\" INTEGER NOT NULL ," + // 12: broadcast
                "\"HAS_FORWARD_PERMISSION\" INTEGER NOT NULL ," + // 13: has_forward_permission
                "\"MESSAGE_TTL\" INTEGER NOT NULL ," + // 14: message_ttl
                "\"SEVERITY_LEVELS\" TEXT," + // 15: severity_levels
                "\"UNREAD\" INTEGER NOT NULL ," + // 16: unread
                "\"IMAGE\" TEXT);"); // 17: image
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Group2 entity) {
        // Clears the previous entity's values from the reused statement; without this, any
        // nullable field skipped below would keep the old row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With no id, parameter 1 stays NULL and SQLite assigns the row id of the INTEGER PRIMARY
        // KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        // Primitive flags have no null case, so they are bound as 1 or 0 on every write, matching
        // the NOT NULL column.
        stmt.bindLong(4, entity.getMuted() ? 1L: 0L);
 
        java.util.Date created_at = entity.getCreated_at();
        if (created_at != null) {
            // Stored as epoch milliseconds; new Date(1500) is written as 1500 and readEntity
            // rebuilds it as new Date(1500).
            stmt.bindLong(5, created_at.getTime());
        }
 
        java.util.Date updated_at = entity.getUpdated_at();
        if (updated_at != null) {
            stmt.bindLong(6, updated_at.getTime());
        }
 
        Boolean joined = entity.getJoined();
        if (joined != null) {
            // A Boolean wrapper binds only when set, keeping NULL distinct from false.
            stmt.bindLong(7, joined ? 1L: 0L);
        }
 
        String creatorJid = entity.getCreatorJid();
        if (creatorJid != null) {
            stmt.bindString(8, creatorJid);
        }
 
        String creatorAlias = entity.getCreatorAlias();
        if (creatorAlias != null) {
            stmt.bindString(9, creatorAlias);
        }
 
        Boolean disbanded = entity.getDisbanded();
        if (disbanded != null) {
            stmt.bindLong(10, disbanded ? 1L: 0L);
        }
        stmt.bindLong(11, entity.getRemoved() ? 1L: 0L);
 
        Boolean admin = entity.getAdmin();
        if (admin != null) {
            stmt.bindLong(12, admin ? 1L: 0L);
        }
        stmt.bindLong(13, entity.getBroadcast() ? 1L: 0L);
        stmt.bindLong(14, entity.getHas_forward_permission() ? 1L: 0L);
        // Bound directly as a long, so 0 is stored as 0, not NULL.
        stmt.bindLong(15, entity.getMessage_ttl());
 
        String severity_levels = entity.getSeverity_levels();
        if (severity_levels != null) {
            stmt.bindString(16, severity_levels);
        }
        // Bind parameter 17 corresponds to ordinal 16; every parameter index here is the
        // Properties ordinal plus one.
        stmt.bindLong(17, entity.getUnread() ? 1L: 0L);
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(18, image);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Group2 entity) {
        // Same binding as the DatabaseStatement overload, for a raw Android statement; a column
        // added to one must also be added to the other.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getMuted() ? 1L: 0L);
 
        java.util.Date created_at = entity.getCreated_at();
        if (created_at != null) {
            stmt.bindLong(5, created_at.getTime());
        }
 
        java.util.Date updated_at = entity.getUpdated_at();
        if (updated_at != null) {
            stmt.bindLong(6, updated_at.getTime());
        }
 
        Boolean joined = entity.getJoined();
        if (joined != null) {
            stmt.bindLong(7, joined ? 1L: 0L);
        }
 
        String creatorJid = entity.getCreatorJid();
        if (creatorJid != null) {
            stmt.bindString(8, creatorJid);
        }
 
        String creatorAlias = entity.getCreatorAlias();
        if (creatorAlias != null) {
            stmt.bindString(9, creatorAlias);
        }
 
        Boolean disbanded = entity.getDisbanded();
        if (disbanded != null) {
            stmt.bindLong(10, disbanded ? 1L: 0L);
        }
        stmt.bindLong(11, entity.getRemoved() ? 1L: 0L);
 
        Boolean admin = entity.getAdmin();
        if (admin != null) {
            stmt.bindLong(12, admin ? 1L: 0L);
        }
        stmt.bindLong(13, entity.getBroadcast() ? 1L: 0L);
        stmt.bindLong(14, entity.getHas_forward_permission() ? 1L: 0L);
        stmt.bindLong(15, entity.getMessage_ttl());
 
        String severity_levels = entity.getSeverity_levels();
        if (severity_levels != null) {
            stmt.bindString(16, severity_levels);
        }
        stmt.bindLong(17, entity.getUnread() ? 1L: 0L);
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(18, image);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id, at offset+0, the first of this entity's columns within the cursor
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Group2 readEntity(Cursor cursor, int offset) {
        // Arguments follow columns offset+0 to offset+17; NOT NULL columns are read without an
        // isNull check, nullable ones keep SQL NULL as Java null, and any nonzero flag is true,
        // e.g. 1 gives true and 0 gives false.
        Group2 entity = new Group2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.getShort(offset + 3) != 0, // muted
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // created_at
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // updated_at
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // joined
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // creatorJid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // creatorAlias
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // disbanded
            cursor.getShort(offset + 10) != 0, // removed
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // admin
            cursor.getShort(offset + 12) != 0, // broadcast
            cursor.getShort(offset + 13) != 0, // has_forward_permission
            cursor.getLong(offset + 14), // message_ttl
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // severity_levels
            cursor.getShort(offset + 16) != 0, // unread
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17) // image
        );
        // The entity is returned without a session; attachEntity is what sets one.
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Group2 entity, int offset) {
        // Refreshes an existing instance in place using the same column mapping as the
        // constructing overload, so the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMuted(cursor.getShort(offset + 3) != 0);
        // A stored 1500 becomes new Date(1500); NULL leaves the field null.
        entity.setCreated_at(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setUpdated_at(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setJoined(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setCreatorJid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreatorAlias(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDisbanded(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setRemoved(cursor.getShort(offset + 10) != 0);
        entity.setAdmin(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setBroadcast(cursor.getShort(offset + 12) != 0);
        entity.setHas_forward_permission(cursor.getShort(offset + 13) != 0);
        entity.setMessage_ttl(cursor.getLong(offset + 14));
        entity.setSeverity_levels(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setUnread(cursor.getShort(offset + 16) != 0);
        entity.setImage(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
     }
    
    @Override
    public final Long updateKeyAfterInsert(Group2 entity, long rowId) {
        // rowId is the id SQLite assigned on insert; writing it back lets later updates and
        // deletes find this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Group2 entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Group2 entity) {
        // True once an id is set, either before the insert or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public final void attachEntity(Group2 entity) {
        // Runs the base attach step before handing the entity a session.
        super.attachEntity(entity);
        // Gives the entity the session held by this DAO, which is null if the one-argument
        // constructor was used.
        entity.__setDaoSession(daoSession);
    }

}
