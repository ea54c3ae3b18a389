/*
 * Converts BroadcastMessage posts to rows of the BROADCAST_MESSAGE SQLite table and back, for
 * greenDAO's AbstractDao, which builds the statements and calls these hooks. Each Property ordinal
 * gives a column's position in createTable, its offset in the two readEntity forms and, plus one,
 * its bind index in the two bindValues forms. Dates are kept as epoch milliseconds and Booleans as
 * 0 or 1. Unlike the attachment DAO, this one keeps the DaoSession and hands it to each entity in
 * attachEntity, and the entity's delete, refresh and update depend on that hand-off. Null fields
 * are never bound and read back as null.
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
 * DAO for table "BROADCAST_MESSAGE".
 * Posts of broadcast channels. Column names are quoted in every statement greenDAO builds, so
 * the FROM column needs no care in queries.
*/
public final class BroadcastMessageDao extends AbstractDao<BroadcastMessage, Long> {

    /**
     * Matches the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "BROADCAST_MESSAGE";

    /**
     * Properties of entity BroadcastMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * The INTEGER PRIMARY KEY column is SQLite's row id, so a post inserted without an id gets
         * one assigned by SQLite.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupJid = new Property(1, String.class, "groupJid", false, "GROUP_JID");
        public final static Property CorrelationId = new Property(2, String.class, "correlationId", false, "CORRELATION_ID");
        public final static Property PacketId = new Property(3, String.class, "packetId", false, "PACKET_ID");
        public final static Property Headline = new Property(4, String.class, "headline", false, "HEADLINE");
        public final static Property Description = new Property(5, String.class, "description", false, "DESCRIPTION");
        /**
         * Outgoing is kept as INTEGER 1 or 0; NULL reads back as null and not as false.
         */
        public final static Property Outgoing = new Property(6, Boolean.class, "outgoing", false, "OUTGOING");
        /**
         * The three Date columns are stored as milliseconds since the epoch from Date.getTime and
         * rebuilt with new Date(long).
         */
        public final static Property CreatedAt = new Property(7, java.util.Date.class, "createdAt", false, "CREATED_AT");
        public final static Property SentAt = new Property(8, java.util.Date.class, "sentAt", false, "SENT_AT");
        public final static Property ReadAt = new Property(9, java.util.Date.class, "readAt", false, "READ_AT");
        /**
         * Holds an ATTACHMENT row id. The column has no REFERENCES clause, so SQLite does not
         * check it against ATTACHMENT, and deleting that attachment leaves this value in place.
         */
        public final static Property Attachment_id = new Property(10, Long.class, "attachment_id", false, "ATTACHMENT_ID");
        public final static Property Severity = new Property(11, Integer.class, "severity", false, "SEVERITY");
        /**
         * FROM is an SQL keyword. It works as a column name here because createTable quotes it, so
         * hand-written SQL that names this column must quote it too.
         */
        public final static Property From = new Property(12, String.class, "from", false, "FROM");
        public final static Property Type = new Property(13, String.class, "type", false, "TYPE");
        public final static Property State = new Property(14, String.class, "state", false, "STATE");
        public final static Property Sender = new Property(15, String.class, "sender", false, "SENDER");
        public final static Property Sender_name = new Property(16, String.class, "sender_name", false, "SENDER_NAME");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * attachEntity passes null on, and the entity's delete, refresh and update then throw
     * DaoException.
     */
    private DaoSession daoSession;

    public BroadcastMessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session, which attachEntity passes to every post this DAO attaches.
     */
    public BroadcastMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With true, the call is harmless on a database that already has the table; with false, a
        // second call fails in execSQL.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BROADCAST_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"GROUP_JID\" TEXT," + // 1: groupJid
                "\"CORRELATION_ID\" TEXT," + // 2: correlationId
                "\"PACKET_ID\" TEXT," + // 3: packetId
                "\"HEADLINE\" TEXT," + // 4: headline
                "\"DESCRIPTION\" TEXT," + // 5: description
                "\"OUTGOING\" INTEGER," + // 6: outgoing
                "\"CREATED_AT\" INTEGER," + // 7: createdAt
                "\"SENT_AT\" INTEGER," + // 8: sentAt
                "\"READ_AT\" INTEGER," + // 9: readAt
                "\"ATTACHMENT_ID\" INTEGER," + // 10: attachment_id
                "\"SEVERITY\" INTEGER," + // 11: severity
                "\"FROM\" TEXT," + // 12: from
                "\"TYPE\" TEXT," + // 13: type
                "\"STATE\" TEXT," + // 14: state
                "\"SENDER\" TEXT," + // 15: sender
                "\"SENDER_NAME\" TEXT);"); // 16: sender_name
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, execSQL fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BROADCAST_MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, BroadcastMessage entity) {
        // Clears the values left by a previous use of the statement. Null fields below are skipped
        // instead of bound, so without this clear they would keep an old post's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind index is ordinal plus one because SQLite counts parameters from 1; for example,
            // groupJid has ordinal 1 and binds at 2.
            stmt.bindLong(1, id);
        }
 
        String groupJid = entity.getGroupJid();
        if (groupJid != null) {
            stmt.bindString(2, groupJid);
        }
 
        String correlationId = entity.getCorrelationId();
        if (correlationId != null) {
            stmt.bindString(3, correlationId);
        }
 
        String packetId = entity.getPacketId();
        if (packetId != null) {
            stmt.bindString(4, packetId);
        }
 
        String headline = entity.getHeadline();
        if (headline != null) {
            stmt.bindString(5, headline);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }
 
        Boolean outgoing = entity.getOutgoing();
        if (outgoing != null) {
            // Stored as 1L or 0L; readEntity later treats any nonzero value as true.
            stmt.bindLong(7, outgoing ? 1L: 0L);
        }
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            // Example: a Date whose getTime is 1000 is stored as 1000 and read back as new
            // Date(1000), so precision is kept to the millisecond.
            stmt.bindLong(8, createdAt.getTime());
        }
 
        java.util.Date sentAt = entity.getSentAt();
        if (sentAt != null) {
            stmt.bindLong(9, sentAt.getTime());
        }
 
        java.util.Date readAt = entity.getReadAt();
        if (readAt != null) {
            stmt.bindLong(10, readAt.getTime());
        }
 
        Long attachment_id = entity.getAttachment_id();
        if (attachment_id != null) {
            // Bound as a plain number; nothing here checks that an ATTACHMENT row with this id
            // exists.
            stmt.bindLong(11, attachment_id);
        }
 
        Integer severity = entity.getSeverity();
        if (severity != null) {
            stmt.bindLong(12, severity);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            // The value goes into the quoted FROM column at index 13, ordinal 12 plus one.
            stmt.bindString(13, from);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(14, type);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(15, state);
        }
 
        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(16, sender);
        }
 
        String sender_name = entity.getSender_name();
        if (sender_name != null) {
            stmt.bindString(17, sender_name);
        }
    }

    /**
     * Mirror of the DatabaseStatement form above for a raw Android SQLiteStatement; both must bind
     * the same 17 columns in the same order.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, BroadcastMessage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String groupJid = entity.getGroupJid();
        if (groupJid != null) {
            stmt.bindString(2, groupJid);
        }
 
        String correlationId = entity.getCorrelationId();
        if (correlationId != null) {
            stmt.bindString(3, correlationId);
        }
 
        String packetId = entity.getPacketId();
        if (packetId != null) {
            stmt.bindString(4, packetId);
        }
 
        String headline = entity.getHeadline();
        if (headline != null) {
            stmt.bindString(5, headline);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }
 
        Boolean outgoing = entity.getOutgoing();
        if (outgoing != null) {
            stmt.bindLong(7, outgoing ? 1L: 0L);
        }
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindLong(8, createdAt.getTime());
        }
 
        java.util.Date sentAt = entity.getSentAt();
        if (sentAt != null) {
            stmt.bindLong(9, sentAt.getTime());
        }
 
        java.util.Date readAt = entity.getReadAt();
        if (readAt != null) {
            stmt.bindLong(10, readAt.getTime());
        }
 
        Long attachment_id = entity.getAttachment_id();
        if (attachment_id != null) {
            stmt.bindLong(11, attachment_id);
        }
 
        Integer severity = entity.getSeverity();
        if (severity != null) {
            stmt.bindLong(12, severity);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(13, from);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(14, type);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(15, state);
        }
 
        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(16, sender);
        }
 
        String sender_name = entity.getSender_name();
        if (sender_name != null) {
            stmt.bindString(17, sender_name);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only column 0 at the given offset, the first column of this table within the
        // cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BroadcastMessage readEntity(Cursor cursor, int offset) {
        // Builds a new post while loading rows. Every column is tested with isNull first, because
        // getLong or getInt on a NULL column would not return null, and a NULL date column must
        // not turn into a Date at epoch 0.
        BroadcastMessage entity = new BroadcastMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupJid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // correlationId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // packetId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // headline
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // description
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // outgoing
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // createdAt
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // sentAt
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // readAt
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // attachment_id
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // severity
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // from
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // type
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // state
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // sender
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // sender_name
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BroadcastMessage entity, int offset) {
        // Refills an existing post in place, as refresh does; each field is overwritten, and a
        // NULL column sets its field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCorrelationId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPacketId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHeadline(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDescription(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // Any nonzero value reads as true, so a row written elsewhere with 2 still counts as
        // outgoing.
        entity.setOutgoing(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        // The stored number is treated as epoch milliseconds; a NULL column leaves createdAt null.
        entity.setCreatedAt(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setSentAt(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setReadAt(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setAttachment_id(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setSeverity(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setFrom(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setType(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setState(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSender(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setSender_name(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
     }
    
    @Override
    public final Long updateKeyAfterInsert(BroadcastMessage entity, long rowId) {
        // Example: a post inserted with id null that SQLite stores as row 12 now carries id 12, so
        // the same object can later be updated.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BroadcastMessage entity) {
        // A null entity yields a null key and no exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BroadcastMessage entity) {
        // The entity must not be null. greenDAO's save calls this to choose update when an id is
        // present and insert otherwise.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        // True lets greenDAO refresh an existing object through the in-place readEntity.
        return true;
    }

    @Override
    public final void attachEntity(BroadcastMessage entity) {
        // Lets greenDAO handle the base class's part of attaching before the session is handed
        // over.
        super.attachEntity(entity);
        // Gives the post this DAO's session, from which the post takes its own DAO for delete,
        // refresh and update; a post built with new and never attached keeps a null DAO, so those
        // calls throw DaoException.
        entity.__setDaoSession(daoSession);
    }

}
