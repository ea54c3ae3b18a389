/*
 * Maps MessageStatus objects to the MESSAGE_STATUS table for greenDAO; each row holds a message id
 * string, a jid and five timestamps, keyed by _id. The bindValues overloads store each Date as its
 * epoch milliseconds in an INTEGER column. The readEntity overloads build a new Date from those
 * milliseconds, with NULL meaning the Date is null. An insert leaves a null id for SQLite to fill,
 * updateKeyAfterInsert copies the row id back, and attachEntity gives each attached entity this
 * DAO's session.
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
 * DAO for table "MESSAGE_STATUS".
 * Delivery status of a message per recipient jid.
*/
public final class MessageStatusDao extends AbstractDao<MessageStatus, Long> {

    public static final String TABLENAME = "MESSAGE_STATUS";

    /**
     * Properties of entity MessageStatus.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * Ordinal n is cursor column offset+n and bind index n+1; for example, Sent is ordinal 5,
         * so it is bound at index 6 and read at offset+5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property Jid = new Property(2, String.class, "jid", false, "JID");
        /**
         * Date properties map to INTEGER columns that hold milliseconds since the epoch.
         */
        public final static Property Created = new Property(3, java.util.Date.class, "created", false, "CREATED");
        public final static Property Queued = new Property(4, java.util.Date.class, "queued", false, "QUEUED");
        public final static Property Sent = new Property(5, java.util.Date.class, "sent", false, "SENT");
        public final static Property Delivered = new Property(6, java.util.Date.class, "delivered", false, "DELIVERED");
        public final static Property Read = new Property(7, java.util.Date.class, "read", false, "READ");
    }

    /**
     * Null when the one-argument constructor is used, in which case attachEntity hands entities a
     * null session.
     */
    private DaoSession daoSession;

    public MessageStatusDao(DaoConfig config) {
        super(config);
    }
    
    public MessageStatusDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id allows NULL. A status with only created and queued set, for
        // example, leaves sent, delivered and read NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_STATUS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MESSAGE_ID\" TEXT," + // 1: messageId
                "\"JID\" TEXT," + // 2: jid
                "\"CREATED\" INTEGER," + // 3: created
                "\"QUEUED\" INTEGER," + // 4: queued
                "\"SENT\" INTEGER," + // 5: sent
                "\"DELIVERED\" INTEGER," + // 6: delivered
                "\"READ\" INTEGER);"); // 7: read
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_STATUS\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, MessageStatus entity) {
        // Cleared first because the statement is reused; otherwise skipped null fields would keep
        // the previous row's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, so SQLite picks the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(3, jid);
        }
 
        java.util.Date created = entity.getCreated();
        if (created != null) {
            // Stored as Date.getTime(), so one second after the epoch binds 1000. Only the instant
            // is kept, not any time zone.
            stmt.bindLong(4, created.getTime());
        }
 
        java.util.Date queued = entity.getQueued();
        if (queued != null) {
            stmt.bindLong(5, queued.getTime());
        }
 
        java.util.Date sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(6, sent.getTime());
        }
 
        java.util.Date delivered = entity.getDelivered();
        if (delivered != null) {
            stmt.bindLong(7, delivered.getTime());
        }
 
        java.util.Date read = entity.getRead();
        if (read != null) {
            stmt.bindLong(8, read.getTime());
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, MessageStatus entity) {
        // Same binding as the overload above, for the platform SQLiteStatement; keep both
        // identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(3, jid);
        }
 
        java.util.Date created = entity.getCreated();
        if (created != null) {
            stmt.bindLong(4, created.getTime());
        }
 
        java.util.Date queued = entity.getQueued();
        if (queued != null) {
            stmt.bindLong(5, queued.getTime());
        }
 
        java.util.Date sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(6, sent.getTime());
        }
 
        java.util.Date delivered = entity.getDelivered();
        if (delivered != null) {
            stmt.bindLong(7, delivered.getTime());
        }
 
        java.util.Date read = entity.getRead();
        if (read != null) {
            stmt.bindLong(8, read.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MessageStatus readEntity(Cursor cursor, int offset) {
        // Each Date is a fresh object built from the stored milliseconds, so 1000 becomes a Date
        // one second after the epoch. NULL columns give null.
        MessageStatus entity = new MessageStatus( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // messageId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // jid
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // created
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // queued
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // sent
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // delivered
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // read
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MessageStatus entity, int offset) {
        // Refills an existing entity in place, column for column as in the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreated(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setQueued(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setSent(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setDelivered(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setRead(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
     }
    
    @Override
    public final Long updateKeyAfterInsert(MessageStatus entity, long rowId) {
        // Copies the SQLite row id into the entity, so later updates target the right row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MessageStatus entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MessageStatus entity) {
        // A null id counts as having no key.
        return entity.getId() != null;
    }

    /**
     * Rows can be updated because each has an _id key.
     */
    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public final void attachEntity(MessageStatus entity) {
        super.attachEntity(entity);
        // Runs after the super call, so the entity holds this DAO's session.
        entity.__setDaoSession(daoSession);
    }

}
