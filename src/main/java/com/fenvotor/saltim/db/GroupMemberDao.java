/*
 * Maps GroupMember objects to rows of the GROUP_MEMBER table and back for greenDAO. createTable
 * and dropTable manage the schema, the two bindValues overloads write an entity's fields into a
 * statement, and the readEntity overloads build or refill an entity from a cursor. Column
 * positions are fixed in four places at once: the Properties ordinals, the CREATE TABLE order, the
 * 1-based bind indexes and the cursor offsets. After an insert, updateKeyAfterInsert copies the
 * row id into the entity, and attachEntity hands it the session. _queryGroup_Members lists members
 * by GROUP_ID through one cached query.
 */
package com.fenvotor.saltim.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "GROUP_MEMBER".
 * Members of groups. GROUP_ID is the _id of the GROUP row (Group2.getMembers resolves it);
 * GROUP_JID is the group's jid, by which most lookups go.
*/
public final class GroupMemberDao extends AbstractDao<GroupMember, Long> {

    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Properties of entity GroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * Ordinal n is cursor column offset+n and bind index n+1; for example, Jid is ordinal 3,
         * so it is read at offset+3 and bound at index 4. Only Id is marked as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A primitive long can never be null, so it is always bound and read without a null check,
         * and the column is NOT NULL to match.
         */
        public final static Property Group_id = new Property(1, long.class, "group_id", false, "GROUP_ID");
        public final static Property Group_jid = new Property(2, String.class, "group_jid", false, "GROUP_JID");
        public final static Property Jid = new Property(3, String.class, "jid", false, "JID");
        public final static Property Nickname = new Property(4, String.class, "nickname", false, "NICKNAME");
        public final static Property HasLeft = new Property(5, Boolean.class, "hasLeft", false, "HAS_LEFT");
        public final static Property Admin = new Property(6, Boolean.class, "admin", false, "ADMIN");
        public final static Property Image = new Property(7, String.class, "image", false, "IMAGE");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and attachEntity then passes null to each entity.
     */
    private DaoSession daoSession;

    /**
     * Lazily built query template, shared by all threads and guarded by synchronizing on this DAO.
     */
    private Query<GroupMember> group_MembersQuery;

    public GroupMemberDao(DaoConfig config) {
        super(config);
    }
    
    public GroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals. Because _id is INTEGER PRIMARY KEY,
        // SQLite uses it as the row id and fills it in when it is inserted as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 1: group_id
                "\"GROUP_JID\" TEXT," + // 2: group_jid
                "\"JID\" TEXT," + // 3: jid
                "\"NICKNAME\" TEXT," + // 4: nickname
                "\"HAS_LEFT\" INTEGER," + // 5: hasLeft
                "\"ADMIN\" INTEGER," + // 6: admin
                "\"IMAGE\" TEXT);"); // 7: image
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_MEMBER\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, GroupMember entity) {
        // Statements are reused between rows. Clearing first resets every index to NULL, so a null
        // field, which is skipped rather than bound, cannot keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves index 1 NULL, so SQLite assigns a new row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getGroup_id());
 
        String group_jid = entity.getGroup_jid();
        if (group_jid != null) {
            stmt.bindString(3, group_jid);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(4, jid);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(5, nickname);
        }
 
        Boolean hasLeft = entity.getHasLeft();
        if (hasLeft != null) {
            // Booleans are stored as 1 or 0, and null stays NULL, so the column holds three
            // states: true, false and unknown.
            stmt.bindLong(6, hasLeft ? 1L: 0L);
        }
 
        Boolean admin = entity.getAdmin();
        if (admin != null) {
            stmt.bindLong(7, admin ? 1L: 0L);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(8, image);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, GroupMember entity) {
        // Same binding as the DatabaseStatement overload, but for the platform SQLiteStatement;
        // the two overloads must stay identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getGroup_id());
 
        String group_jid = entity.getGroup_jid();
        if (group_jid != null) {
            stmt.bindString(3, group_jid);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(4, jid);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(5, nickname);
        }
 
        Boolean hasLeft = entity.getHasLeft();
        if (hasLeft != null) {
            stmt.bindLong(6, hasLeft ? 1L: 0L);
        }
 
        Boolean admin = entity.getAdmin();
        if (admin != null) {
            stmt.bindLong(7, admin ? 1L: 0L);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(8, image);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GroupMember readEntity(Cursor cursor, int offset) {
        // The offset lets the entity start anywhere in a wider cursor row. Booleans read back as
        // true for any nonzero value (a stored 1 gives true), and NULL gives null.
        GroupMember entity = new GroupMember( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // group_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // group_jid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // jid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // nickname
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // hasLeft
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // admin
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // image
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GroupMember entity, int offset) {
        // Refills an existing entity in place, in the same column order as the constructor call
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroup_id(cursor.getLong(offset + 1));
        entity.setGroup_jid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setJid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNickname(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHasLeft(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setAdmin(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setImage(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    public final Long updateKeyAfterInsert(GroupMember entity, long rowId) {
        // Copies the row id that SQLite assigned on insert, so getKey and hasKey see it
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GroupMember entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupMember entity) {
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public final void attachEntity(GroupMember entity) {
        super.attachEntity(entity);
        // Runs after the super call and gives the entity this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    /** Internal query to resolve the "members" to-many relationship of Group. */
    public List<GroupMember> _queryGroup_Members(long group_id) {
        // The null check and the build both happen inside the lock, so the template is built only
        // once even when threads race.
        synchronized (this) {
            if (group_MembersQuery == null) {
                QueryBuilder<GroupMember> queryBuilder = queryBuilder();
                // eq(null) is a placeholder for parameter 0; each call fills it in with
                // setParameter.
                queryBuilder.where(Properties.Group_id.eq(null));
                group_MembersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a Query instance for this thread, so setting the parameter does
        // not disturb other threads. For a group whose _id is 5, the query selects rows with
        // GROUP_ID = 5.
        Query<GroupMember> query = group_MembersQuery.forCurrentThread();
        query.setParameter(0, group_id);
        return query.list();
    }

}
