/*
 * Maps Contact entities to rows of the CONTACT table for greenDAO and back. createTable and
 * dropTable manage the schema; the bindValues overloads write an entity into a statement by
 * 1-based index, and the readEntity overloads build or refill an entity from cursor columns
 * starting at an offset. The two List<String> fields pass through their own StringListConverter on
 * the way in and out, and the four flags plus unread are primitive booleans kept in NOT NULL 0/1
 * columns. Column order is shared by the DDL, the Properties ordinals, the bind indices and the
 * cursor offsets, and must change in all of them together.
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
 * DAO for table "CONTACT".
 * The lists jids and core_capabilities are stored as JSON text through StringListConverter.
 * bindValues reads the entity through its getters, so what Contact's getters return (the
 * friendly name, the lowercased jids) is what gets stored.
*/
public final class ContactDao extends AbstractDao<Contact, Long> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Presence = new Property(3, Integer.class, "presence", false, "PRESENCE");
        /**
         * Primitive booleans: this one, the next three and Unread map to NOT NULL columns and are
         * bound on every write.
         */
        public final static Property Hidden = new Property(4, boolean.class, "hidden", false, "HIDDEN");
        public final static Property Service = new Property(5, boolean.class, "service", false, "SERVICE");
        public final static Property Favourite = new Property(6, boolean.class, "favourite", false, "FAVOURITE");
        public final static Property MuteChat = new Property(7, boolean.class, "muteChat", false, "MUTE_CHAT");
        public final static Property Image = new Property(8, String.class, "image", false, "IMAGE");
        /**
         * Jids and Core_capabilities use the raw List class as their type; their columns hold the
         * TEXT that the matching converter produces.
         */
        public final static Property Jids = new Property(9, java.util.List.class, "jids", false, "JIDS");
        public final static Property Core_capabilities = new Property(10, java.util.List.class, "core_capabilities", false, "CORE_CAPABILITIES");
        public final static Property Unread = new Property(11, boolean.class, "unread", false, "UNREAD");
    }

    /**
     * Kept only for attachEntity; null when the one-argument constructor built the DAO.
     */
    private DaoSession daoSession;

    /**
     * A separate converter for each list column, used both when writing in bindValues and when
     * reading in readEntity, so the stored text is whatever StringListConverter produces and reads
     * back.
     */
    private final StringListConverter jidsConverter = new StringListConverter();
    private final StringListConverter core_capabilitiesConverter = new StringListConverter();

    public ContactDao(DaoConfig config) {
        super(config);
    }
    
    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Example: true yields CREATE TABLE IF NOT EXISTS "CONTACT" (...); false makes SQLite fail
        // if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"JID\" TEXT," + // 1: jid
                "\"NAME\" TEXT," + // 2: name
                "\"PRESENCE\" INTEGER," + // 3: presence
                "\"HIDDEN\" INTEGER NOT NULL ," + // 4: hidden
                "\"SERVICE\" INTEGER NOT NULL ," + // 5: service
                "\"FAVOURITE\" INTEGER NOT NULL ," + // 6: favourite
                "\"MUTE_CHAT\" INTEGER NOT NULL ," + // 7: muteChat
                "\"IMAGE\" TEXT," + // 8: image
                "\"JIDS\" TEXT," + // 9: jids
                "\"CORE_CAPABILITIES\" TEXT," + // 10: core_capabilities
                "\"UNREAD\" INTEGER NOT NULL );"); // 11: unread
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Contact entity) {
        // Resets all parameters to NULL first, so nullable fields skipped below do not keep a
        // value bound for an earlier contact on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id stores NULL in the INTEGER PRIMARY KEY and SQLite picks a new rowid; a set
        // id is used as given.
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
 
        Integer presence = entity.getPresence();
        // presence is a nullable Integer, so a null presence stays NULL and remains distinct from
        // any number, including 0.
        if (presence != null) {
            stmt.bindLong(4, presence);
        }
        // Always bound: false stores 0 and true stores 1, so these columns never hold NULL.
        stmt.bindLong(5, entity.getHidden() ? 1L: 0L);
        stmt.bindLong(6, entity.getService() ? 1L: 0L);
        stmt.bindLong(7, entity.getFavourite() ? 1L: 0L);
        stmt.bindLong(8, entity.getMuteChat() ? 1L: 0L);
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(9, image);
        }
 
        List<String> jids = entity.getJids();
        // A null list stays NULL and reads back as null, while an empty list still goes through
        // the converter, so null and empty lists are stored differently.
        if (jids != null) {
            stmt.bindString(10, jidsConverter.convertToDatabaseValue(jids));
        }
 
        List<String> core_capabilities = entity.getCore_capabilities();
        if (core_capabilities != null) {
            stmt.bindString(11, core_capabilitiesConverter.convertToDatabaseValue(core_capabilities));
        }
        // unread sits in the last column, bind index 12, and is always bound like the other flags.
        stmt.bindLong(12, entity.getUnread() ? 1L: 0L);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Contact entity) {
        // Same mapping as the DatabaseStatement overload above, for a plain Android statement; a
        // change to one must be repeated in the other.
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
 
        Integer presence = entity.getPresence();
        if (presence != null) {
            stmt.bindLong(4, presence);
        }
        stmt.bindLong(5, entity.getHidden() ? 1L: 0L);
        stmt.bindLong(6, entity.getService() ? 1L: 0L);
        stmt.bindLong(7, entity.getFavourite() ? 1L: 0L);
        stmt.bindLong(8, entity.getMuteChat() ? 1L: 0L);
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(9, image);
        }
 
        List<String> jids = entity.getJids();
        if (jids != null) {
            stmt.bindString(10, jidsConverter.convertToDatabaseValue(jids));
        }
 
        List<String> core_capabilities = entity.getCore_capabilities();
        if (core_capabilities != null) {
            stmt.bindString(11, core_capabilitiesConverter.convertToDatabaseValue(core_capabilities));
        }
        stmt.bindLong(12, entity.getUnread() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this table's columns, at offset itself; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        // Arguments are passed in a different order from the columns (core_capabilities first,
        // then id, jid, jids, and hidden after muteChat); each one names its column by explicit
        // offset, so a change must keep every offset paired with the right parameter.
        Contact entity = new Contact( //
            cursor.isNull(offset + 10) ? null : core_capabilitiesConverter.convertToEntityProperty(cursor.getString(offset + 10)), // core_capabilities
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jid
            cursor.isNull(offset + 9) ? null : jidsConverter.convertToEntityProperty(cursor.getString(offset + 9)), // jids
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // image
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // presence
            cursor.getShort(offset + 5) != 0, // service
            cursor.getShort(offset + 6) != 0, // favourite
            cursor.getShort(offset + 7) != 0, // muteChat
            cursor.getShort(offset + 4) != 0, // hidden
            cursor.getShort(offset + 11) != 0 // unread
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // Refills an existing instance in plain column order, with the same null, Boolean and
        // converter rules as the two-argument version.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPresence(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setHidden(cursor.getShort(offset + 4) != 0);
        entity.setService(cursor.getShort(offset + 5) != 0);
        entity.setFavourite(cursor.getShort(offset + 6) != 0);
        entity.setMuteChat(cursor.getShort(offset + 7) != 0);
        entity.setImage(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // Stored text is turned back into lists by the same converters bindValues used, so the
        // round trip depends on both directions of StringListConverter agreeing.
        entity.setJids(cursor.isNull(offset + 9) ? null : jidsConverter.convertToEntityProperty(cursor.getString(offset + 9)));
        entity.setCore_capabilities(cursor.isNull(offset + 10) ? null : core_capabilitiesConverter.convertToEntityProperty(cursor.getString(offset + 10)));
        entity.setUnread(cursor.getShort(offset + 11) != 0);
     }
    
    @Override
    public final Long updateKeyAfterInsert(Contact entity, long rowId) {
        // rowId equals the stored _id because that column is the rowid alias, so the entity now
        // holds its real key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Contact entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Contact entity) {
        // A null id marks a contact not yet inserted; the entity itself must not be null here.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        // True tells greenDAO the entity's fields can be set after construction, as
        // updateKeyAfterInsert and the in-place readEntity do.
        return true;
    }

    @Override
    public final void attachEntity(Contact entity) {
        // The base attach runs first, then the contact receives this DAO's session, which is null
        // if the one-argument constructor built the DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

}
