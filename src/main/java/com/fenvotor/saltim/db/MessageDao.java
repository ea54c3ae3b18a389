/*
 * Maps Message2 objects to rows of the MESSAGE SQLite table for greenDAO's AbstractDao, which
 * calls these hooks for inserts, updates, loads and key handling. One column order runs through
 * the whole class: each Properties entry's ordinal is its position in createTable, its bind slot
 * is the ordinal plus one, and its cursor column is offset plus the ordinal. A change to a column
 * therefore has to be made in Properties, createTable, both bindValues overloads and both
 * readEntity methods together. The deep-load methods join ATTACHMENT so that each row carries the
 * message columns followed by the attachment columns. The session stored by the two-argument
 * constructor is what attachEntity and the deep-load methods use to reach the attachment DAO.
 */
package com.fenvotor.saltim.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO for table "MESSAGE".
*/
public final class MessageDao extends AbstractDao<Message2, Long> {

    /**
     * The SQL strings in this class write MESSAGE out literally rather than using this constant,
     * so renaming the table means editing those strings as well.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message2.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * Ordinal 0 is the primary key and maps to the "_id" column, so readKey, readEntity and
         * updateKeyAfterInsert all treat column 0 as the message id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Packet_id = new Property(1, String.class, "packet_id", false, "PACKET_ID");
        public final static Property Correlation_id = new Property(2, String.class, "correlation_id", false, "CORRELATION_ID");
        public final static Property Group_jid = new Property(3, String.class, "group_jid", false, "GROUP_JID");
        public final static Property Group_id = new Property(4, Long.class, "group_id", false, "GROUP_ID");
        public final static Property Attachment_id = new Property(5, Long.class, "attachment_id", false, "ATTACHMENT_ID");
        /**
         * A primitive long, unlike the other ids, so the column is NOT NULL, bindValues always
         * binds it and the readers never check it for NULL.
         */
        public final static Property Contact_id = new Property(6, long.class, "contact_id", false, "CONTACT_ID");
        /**
         * Nullable Boolean stored as an INTEGER 0 or 1; a NULL column reads back as null rather
         * than false.
         */
        public final static Property Outgoing = new Property(7, Boolean.class, "outgoing", false, "OUTGOING");
        public final static Property Body = new Property(8, String.class, "body", false, "BODY");
        /**
         * Date properties are stored as INTEGER epoch milliseconds, written with getTime() and
         * rebuilt with new Date(long).
         */
        public final static Property Composed_time = new Property(9, Date.class, "composed_time", false, "COMPOSED_TIME");
        public final static Property Sent_time = new Property(10, Date.class, "sent_time", false, "SENT_TIME");
        public final static Property Delivered_time = new Property(11, Date.class, "delivered_time", false, "DELIVERED_TIME");
        public final static Property Read_time = new Property(12, Date.class, "read_time", false, "READ_TIME");
        public final static Property Burn_delay = new Property(13, Integer.class, "burn_delay", false, "BURN_DELAY");
        public final static Property Burn_time = new Property(14, Date.class, "burn_time", false, "BURN_TIME");
        public final static Property Group_event = new Property(15, Boolean.class, "group_event", false, "GROUP_EVENT");
        public final static Property Sent_not_acked_time = new Property(16, Date.class, "sent_not_acked_time", false, "SENT_NOT_ACKED_TIME");
        public final static Property Original_packet_id = new Property(17, String.class, "original_packet_id", false, "ORIGINAL_PACKET_ID");
        public final static Property Related_jid = new Property(18, String.class, "related_jid", false, "RELATED_JID");
        public final static Property Created_time = new Property(19, Date.class, "created_time", false, "CREATED_TIME");
        public final static Property Encoding_time = new Property(20, Date.class, "encoding_time", false, "ENCODING_TIME");
        public final static Property Sender = new Property(21, String.class, "sender", false, "SENDER");
        public final static Property Sender_name = new Property(22, String.class, "sender_name", false, "SENDER_NAME");
        public final static Property Channel_name = new Property(23, String.class, "channel_name", false, "CHANNEL_NAME");
        public final static Property Thread_id = new Property(24, String.class, "thread_id", false, "THREAD_ID");
        public final static Property Handle = new Property(25, String.class, "handle", false, "HANDLE");
        public final static Property Icn_type = new Property(26, String.class, "icn_type", false, "ICN_TYPE");
        /**
         * Unlike the Date columns, this and LatestEditSentTime are plain Strings stored as TEXT,
         * so they are written and read back exactly as given, with no time conversion.
         */
        public final static Property EditedTime = new Property(27, String.class, "editedTime", false, "EDITED_TIME");
        public final static Property LatestEditSentTime = new Property(28, String.class, "latestEditSentTime", false, "LATEST_EDIT_SENT_TIME");
        /**
         * Primitive booleans such as this, Edited, UnreadMention and Critical have NOT NULL
         * columns and are always bound as 1 or 0.
         */
        public final static Property Forwarded = new Property(29, boolean.class, "forwarded", false, "FORWARDED");
        public final static Property Edited = new Property(30, boolean.class, "edited", false, "EDITED");
        /**
         * A nullable Integer, so an unset count is stored as NULL and read back as null, not 0.
         */
        public final static Property ForwardCount = new Property(31, Integer.class, "forwardCount", false, "FORWARD_COUNT");
        public final static Property UnreadMention = new Property(32, boolean.class, "unreadMention", false, "UNREAD_MENTION");
        public final static Property Critical = new Property(33, boolean.class, "critical", false, "CRITICAL");
    }

    /**
     * Set only by the two-argument constructor; attachEntity and the deep-load methods read it, so
     * deep loading needs a DAO built with a session.
     */
    private DaoSession daoSession;

    /**
     * Built at most once, on the first call to _queryGroup_Messages, and then reused for every
     * group id by rebinding its single parameter.
     */
    private Query<Message2> group_MessagesQuery;
    /**
     * Cached SELECT ... FROM ... LEFT JOIN prefix, built on the first getSelectDeep call and
     * reused by loadDeep and queryDeep.
     */
    private String selectDeep;

    /**
     * Leaves daoSession null, so only the plain single-table paths are usable through this
     * instance.
     */
    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the session both to the base class and to the local field used for joins and entity
     * attachment.
     */
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix goes into the CREATE TABLE and into every CREATE INDEX, so one flag
        // decides whether all five statements skip objects that already exist.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns appear in Properties ordinal order; the NOT NULL ones are exactly those whose
        // Java type is primitive (contact_id, forwarded, edited, unreadMention, critical).
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PACKET_ID\" TEXT," + // 1: packet_id
                "\"CORRELATION_ID\" TEXT," + // 2: correlation_id
                "\"GROUP_JID\" TEXT," + // 3: group_jid
                "\"GROUP_ID\" INTEGER," + // 4: group_id
                "\"ATTACHMENT_ID\" INTEGER," + // 5: attachment_id
                "\"CONTACT_ID\" INTEGER NOT NULL ," + // 6: contact_id
                "\"OUTGOING\" INTEGER," + // 7: outgoing
                "\"BODY\" TEXT," + // 8: body
                "\"COMPOSED_TIME\" INTEGER," + // 9: composed_time
                "\"SENT_TIME\" INTEGER," + // 10: sent_time
                "\"DELIVERED_TIME\" INTEGER," + // 11: delivered_time
                "\"READ_TIME\" INTEGER," + // 12: read_time
                "\"BURN_DELAY\" INTEGER," + // 13: burn_delay
                "\"BURN_TIME\" INTEGER," + // 14: burn_time
                "\"GROUP_EVENT\" INTEGER," + // 15: group_event
                "\"SENT_NOT_ACKED_TIME\" INTEGER," + // 16: sent_not_acked_time
                "\"ORIGINAL_PACKET_ID\" TEXT," + // 17: original_packet_id
                "\"RELATED_JID\" TEXT," + // 18: related_jid
                "\"CREATED_TIME\" INTEGER," + // 19: created_time
                "\"ENCODING_TIME\" INTEGER," + // 20: encoding_time
                "\"SENDER\" TEXT," + // 21: sender
                "\"SENDER_NAME\" TEXT," + // 22: sender_name
                "\"CHANNEL_NAME\" TEXT," + // 23: channel_name
                "\"THREAD_ID\" TEXT," + // 24: thread_id
                "\"HANDLE\" TEXT," + // 25: handle
                "\"ICN_TYPE\" TEXT," + // 26: icn_type
                "\"EDITED_TIME\" TEXT," + // 27: editedTime
                "\"LATEST_EDIT_SENT_TIME\" TEXT," + // 28: latestEditSentTime
                "\"FORWARDED\" INTEGER NOT NULL ," + // 29: forwarded
                "\"EDITED\" INTEGER NOT NULL ," + // 30: edited
                "\"FORWARD_COUNT\" INTEGER," + // 31: forwardCount
                "\"UNREAD_MENTION\" INTEGER NOT NULL ," + // 32: unreadMention
                "\"CRITICAL\" INTEGER NOT NULL );"); // 33: critical
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_CORRELATION_ID ON \"MESSAGE\"" +
                " (\"CORRELATION_ID\" ASC);");
        // Single-column index on GROUP_JID, separate from the composite index below.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_GROUP_JID ON \"MESSAGE\"" +
                " (\"GROUP_JID\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_RELATED_JID ON \"MESSAGE\"" +
                " (\"RELATED_JID\" ASC);");
        // Composite index in the order GROUP_JID, RELATED_JID, SENT_TIME, READ_TIME,
        // DELIVERED_TIME, CORRELATION_ID; SQLite can use it for filters on a leftmost prefix of
        // that list, e.g. GROUP_JID plus RELATED_JID.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_GROUP_JID_RELATED_JID_SENT_TIME_READ_TIME_DELIVERED_TIME_CORRELATION_ID ON \"MESSAGE\"" +
                " (\"GROUP_JID\" ASC,\"RELATED_JID\" ASC,\"SENT_TIME\" ASC,\"READ_TIME\" ASC,\"DELIVERED_TIME\" ASC,\"CORRELATION_ID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite drops a table's indexes along with the table, so the four indexes from
        // createTable need no separate statements here.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Message2 entity) {
        // Statements are reused across entities, and nullable fields are skipped instead of bound,
        // so without this reset a NULL field would keep the previous entity's value in its slot.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Slots are 1-based, so the slot is the Properties ordinal plus one. A null id leaves
            // slot 1 unbound, i.e. NULL, which lets SQLite assign the INTEGER PRIMARY KEY on
            // insert.
            stmt.bindLong(1, id);
        }
 
        String packet_id = entity.getPacket_id();
        if (packet_id != null) {
            stmt.bindString(2, packet_id);
        }
 
        String correlation_id = entity.getCorrelation_id();
        if (correlation_id != null) {
            stmt.bindString(3, correlation_id);
        }
 
        String group_jid = entity.getGroup_jid();
        if (group_jid != null) {
            stmt.bindString(4, group_jid);
        }
 
        Long group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(5, group_id);
        }
 
        Long attachment_id = entity.getAttachment_id();
        if (attachment_id != null) {
            stmt.bindLong(6, attachment_id);
        }
        // No null check: contact_id is a primitive and its column is NOT NULL.
        stmt.bindLong(7, entity.getContact_id());
 
        Boolean outgoing = entity.getOutgoing();
        if (outgoing != null) {
            // Boolean is written as 1L or 0L because SQLite has no boolean type; readEntity turns
            // it back with != 0.
            stmt.bindLong(8, outgoing ? 1L: 0L);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(9, body);
        }
 
        java.util.Date composed_time = entity.getComposed_time();
        if (composed_time != null) {
            // Stored as epoch milliseconds; for example, a Date whose getTime() is 1000 is stored
            // as 1000 and read back as new Date(1000).
            stmt.bindLong(10, composed_time.getTime());
        }
 
        java.util.Date sent_time = entity.getSent_time();
        if (sent_time != null) {
            stmt.bindLong(11, sent_time.getTime());
        }
 
        java.util.Date delivered_time = entity.getDelivered_time();
        if (delivered_time != null) {
            stmt.bindLong(12, delivered_time.getTime());
        }
 
        java.util.Date read_time = entity.getRead_time();
        if (read_time != null) {
            stmt.bindLong(13, read_time.getTime());
        }
 
        Integer burn_delay = entity.getBurn_delay();
        if (burn_delay != null) {
            // The Integer is widened to long for bindLong; readEntity reads it back with getInt.
            stmt.bindLong(14, burn_delay);
        }
 
        java.util.Date burn_time = entity.getBurn_time();
        if (burn_time != null) {
            stmt.bindLong(15, burn_time.getTime());
        }
 
        Boolean group_event = entity.getGroup_event();
        if (group_event != null) {
            stmt.bindLong(16, group_event ? 1L: 0L);
        }
 
        java.util.Date sent_not_acked_time = entity.getSent_not_acked_time();
        if (sent_not_acked_time != null) {
            stmt.bindLong(17, sent_not_acked_time.getTime());
        }
 
        String original_packet_id = entity.getOriginal_packet_id();
        if (original_packet_id != null) {
            stmt.bindString(18, original_packet_id);
        }
 
        String related_jid = entity.getRelated_jid();
        if (related_jid != null) {
            stmt.bindString(19, related_jid);
        }
 
        java.util.Date created_time = entity.getCreated_time();
        if (created_time != null) {
            stmt.bindLong(20, created_time.getTime());
        }
 
        java.util.Date encoding_time = entity.getEncoding_time();
        if (encoding_time != null) {
            stmt.bindLong(21, encoding_time.getTime());
        }
 
        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(22, sender);
        }
 
        String sender_name = entity.getSender_name();
        if (sender_name != null) {
            stmt.bindString(23, sender_name);
        }
 
        String channel_name = entity.getChannel_name();
        if (channel_name != null) {
            stmt.bindString(24, channel_name);
        }
 
        String thread_id = entity.getThread_id();
        if (thread_id != null) {
            stmt.bindString(25, thread_id);
        }
 
        String handle = entity.getHandle();
        if (handle != null) {
            stmt.bindString(26, handle);
        }
 
        String icn_type = entity.getIcn_type();
        if (icn_type != null) {
            stmt.bindString(27, icn_type);
        }
 
        String editedTime = entity.getEditedTime();
        if (editedTime != null) {
            // Bound as text, matching its TEXT column and String property, unlike the Date fields
            // above.
            stmt.bindString(28, editedTime);
        }
 
        String latestEditSentTime = entity.getLatestEditSentTime();
        if (latestEditSentTime != null) {
            stmt.bindString(29, latestEditSentTime);
        }
        // Primitive booleans are always bound, so these slots never fall back to NULL after
        // clearBindings.
        stmt.bindLong(30, entity.getForwarded() ? 1L: 0L);
        stmt.bindLong(31, entity.getEdited() ? 1L: 0L);
 
        Integer forwardCount = entity.getForwardCount();
        if (forwardCount != null) {
            stmt.bindLong(32, forwardCount);
        }
        stmt.bindLong(33, entity.getUnreadMention() ? 1L: 0L);
        // Slot 34 is the last slot and matches Properties ordinal 33, the final column of the
        // table.
        stmt.bindLong(34, entity.getCritical() ? 1L: 0L);
    }

    /**
     * Same bindings as the DatabaseStatement overload, but for Android's SQLiteStatement; both
     * overloads must stay slot-for-slot identical.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Message2 entity) {
        // Reset for the same reason as in the other overload: a skipped null field must not keep a
        // stale value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String packet_id = entity.getPacket_id();
        if (packet_id != null) {
            stmt.bindString(2, packet_id);
        }
 
        String correlation_id = entity.getCorrelation_id();
        if (correlation_id != null) {
            stmt.bindString(3, correlation_id);
        }
 
        String group_jid = entity.getGroup_jid();
        if (group_jid != null) {
            stmt.bindString(4, group_jid);
        }
 
        Long group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(5, group_id);
        }
 
        Long attachment_id = entity.getAttachment_id();
        if (attachment_id != null) {
            stmt.bindLong(6, attachment_id);
        }
        // Always bound because contact_id cannot be null.
        stmt.bindLong(7, entity.getContact_id());
 
        Boolean outgoing = entity.getOutgoing();
        if (outgoing != null) {
            stmt.bindLong(8, outgoing ? 1L: 0L);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(9, body);
        }
 
        java.util.Date composed_time = entity.getComposed_time();
        if (composed_time != null) {
            stmt.bindLong(10, composed_time.getTime());
        }
 
        java.util.Date sent_time = entity.getSent_time();
        if (sent_time != null) {
            stmt.bindLong(11, sent_time.getTime());
        }
 
        java.util.Date delivered_time = entity.getDelivered_time();
        if (delivered_time != null) {
            stmt.bindLong(12, delivered_time.getTime());
        }
 
        java.util.Date read_time = entity.getRead_time();
        if (read_time != null) {
            stmt.bindLong(13, read_time.getTime());
        }
 
        Integer burn_delay = entity.getBurn_delay();
        if (burn_delay != null) {
            stmt.bindLong(14, burn_delay);
        }
 
        java.util.Date burn_time = entity.getBurn_time();
        if (burn_time != null) {
            stmt.bindLong(15, burn_time.getTime());
        }
 
        Boolean group_event = entity.getGroup_event();
        if (group_event != null) {
            stmt.bindLong(16, group_event ? 1L: 0L);
        }
 
        java.util.Date sent_not_acked_time = entity.getSent_not_acked_time();
        if (sent_not_acked_time != null) {
            stmt.bindLong(17, sent_not_acked_time.getTime());
        }
 
        String original_packet_id = entity.getOriginal_packet_id();
        if (original_packet_id != null) {
            stmt.bindString(18, original_packet_id);
        }
 
        String related_jid = entity.getRelated_jid();
        if (related_jid != null) {
            stmt.bindString(19, related_jid);
        }
 
        java.util.Date created_time = entity.getCreated_time();
        if (created_time != null) {
            stmt.bindLong(20, created_time.getTime());
        }
 
        java.util.Date encoding_time = entity.getEncoding_time();
        if (encoding_time != null) {
            stmt.bindLong(21, encoding_time.getTime());
        }
 
        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(22, sender);
        }
 
        String sender_name = entity.getSender_name();
        if (sender_name != null) {
            stmt.bindString(23, sender_name);
        }
 
        String channel_name = entity.getChannel_name();
        if (channel_name != null) {
            stmt.bindString(24, channel_name);
        }
 
        String thread_id = entity.getThread_id();
        if (thread_id != null) {
            stmt.bindString(25, thread_id);
        }
 
        String handle = entity.getHandle();
        if (handle != null) {
            stmt.bindString(26, handle);
        }
 
        String icn_type = entity.getIcn_type();
        if (icn_type != null) {
            stmt.bindString(27, icn_type);
        }
 
        String editedTime = entity.getEditedTime();
        if (editedTime != null) {
            stmt.bindString(28, editedTime);
        }
 
        String latestEditSentTime = entity.getLatestEditSentTime();
        if (latestEditSentTime != null) {
            stmt.bindString(29, latestEditSentTime);
        }
        stmt.bindLong(30, entity.getForwarded() ? 1L: 0L);
        stmt.bindLong(31, entity.getEdited() ? 1L: 0L);
 
        Integer forwardCount = entity.getForwardCount();
        if (forwardCount != null) {
            stmt.bindLong(32, forwardCount);
        }
        stmt.bindLong(33, entity.getUnreadMention() ? 1L: 0L);
        // The final slot, 34, again matches ordinal 33.
        stmt.bindLong(34, entity.getCritical() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the primary key, at the start of the message columns; a NULL id yields null
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message2 readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the cursor's current row, with the message columns starting at
        // offset, so the same code serves plain rows (offset 0) and joined rows. Constructor
        // arguments follow the Properties ordinals. Nullable columns are NULL-checked, and
        // booleans are read with getShort != 0.
        Message2 entity = new Message2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packet_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // correlation_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // group_jid
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // group_id
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // attachment_id
            cursor.getLong(offset + 6), // contact_id
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // outgoing
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // body
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // composed_time
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // sent_time
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // delivered_time
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // read_time
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // burn_delay
            cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)), // burn_time
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // group_event
            cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)), // sent_not_acked_time
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // original_packet_id
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // related_jid
            cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)), // created_time
            cursor.isNull(offset + 20) ? null : new java.util.Date(cursor.getLong(offset + 20)), // encoding_time
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // sender
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // sender_name
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // channel_name
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // thread_id
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // handle
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // icn_type
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // editedTime
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // latestEditSentTime
            cursor.getShort(offset + 29) != 0, // forwarded
            cursor.getShort(offset + 30) != 0, // edited
            cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31), // forwardCount
            cursor.getShort(offset + 32) != 0, // unreadMention
            cursor.getShort(offset + 33) != 0 // critical
        );
        // The returned entity is new; reuse and identity-scope registration are left to the base
        // class's loadCurrent.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message2 entity, int offset) {
        // Overwrites every field of an existing entity from the row, nulls included, so no field
        // keeps a value from before the read.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPacket_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCorrelation_id(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGroup_jid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGroup_id(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setAttachment_id(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        // Read without a NULL check, matching the NOT NULL contact_id column.
        entity.setContact_id(cursor.getLong(offset + 6));
        entity.setOutgoing(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setBody(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setComposed_time(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setSent_time(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setDelivered_time(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setRead_time(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setBurn_delay(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setBurn_time(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setGroup_event(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setSent_not_acked_time(cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)));
        entity.setOriginal_packet_id(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setRelated_jid(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setCreated_time(cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)));
        entity.setEncoding_time(cursor.isNull(offset + 20) ? null : new java.util.Date(cursor.getLong(offset + 20)));
        entity.setSender(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setSender_name(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setChannel_name(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setThread_id(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setHandle(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setIcn_type(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setEditedTime(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setLatestEditSentTime(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        // Nonzero means true; these four primitive flags come from NOT NULL columns.
        entity.setForwarded(cursor.getShort(offset + 29) != 0);
        entity.setEdited(cursor.getShort(offset + 30) != 0);
        entity.setForwardCount(cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31));
        entity.setUnreadMention(cursor.getShort(offset + 32) != 0);
        entity.setCritical(cursor.getShort(offset + 33) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(Message2 entity, long rowId) {
        // Stores the row id SQLite returned from the insert as the entity's id. For example,
        // inserting an entity with a null id that SQLite places at rowid 42 leaves getId()
        // returning 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message2 entity) {
        // Returns null for a null entity instead of dereferencing it.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Message2 entity) {
        // True once an id is set, either by the caller or by updateKeyAfterInsert after an insert.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    public final boolean isEntityUpdateable() {
        // Returning true lets the base class treat Message2 rows as updatable.
        return true;
    }
    
    /** Internal query to resolve the "messages" to-many relationship of Group. */
    public List<Message2> _queryGroup_Messages(Long group_id) {
        // Locking on the DAO ensures only one thread builds the shared query. The lock covers only
        // the lazy build, not the parameter binding or execution below it.
        synchronized (this) {
            if (group_MessagesQuery == null) {
                QueryBuilder<Message2> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real group id is set on each call by
                // setParameter.
                queryBuilder.where(Properties.Group_id.eq(null));
                group_MessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting its parameter
        // cannot clash with other threads using the shared query.
        Query<Message2> query = group_MessagesQuery.forCurrentThread();
        // Binds the caller's group id to the placeholder, so the list holds the messages whose
        // GROUP_ID equals it.
        query.setParameter(0, group_id);
        return query.list();
    }

    @Override
    public final void attachEntity(Message2 entity) {
        // After the base class's handling, gives the entity this DAO's session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    public String getSelectDeep() {
        if (selectDeep == null) {
            // Selects the message columns under alias T followed by the attachment columns under
            // alias T0, in each DAO's getAllColumns order, which loadCurrentDeep depends on to
            // split the row.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getAttachmentDao().getAllColumns());
            builder.append(" FROM MESSAGE T");
            // A LEFT JOIN keeps messages that have no attachment; their T0 columns come back NULL.
            builder.append(" LEFT JOIN ATTACHMENT T0 ON T.\"ATTACHMENT_ID\"=T0.\"_id\"");
            // The trailing space lets loadDeep and queryDeep append a clause directly after the
            // prefix.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    public Message2 loadCurrentDeep(Cursor cursor, boolean lock) {
        // Offset 0 reads the message columns, which come first in the deep SELECT.
        Message2 entity = loadCurrent(cursor, 0, lock);
        // The attachment columns begin right after the message columns. With 34 message columns,
        // the attachment's first column is cursor column 34.
        int offset = getAllColumns().length;

        // The joined attachment columns follow the message columns
        entity.setAttachment(loadCurrentOther(daoSession.getAttachmentDao(), cursor, offset));

        return entity;    
    }

    public Message2 loadDeep(Long key) {
        // Deep loading by key requires the table to have exactly one primary-key column.
        assertSinglePk();
        // A null key returns null without touching the database.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test with a ? placeholder on T's primary key column, which the key
        // array below fills.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // rawQuery takes only String arguments, so the Long key is passed as text.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row throws with the row count, so a result is
            // returned only for exactly one row.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock=true because this single load does not already hold the identity-scope
            // lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path: null result, exception or normal return.
            cursor.close();
        }
    } 
    
    /** Reads all available rows from the given cursor and returns a list of new Message2 objects. */
    public List<Message2> loadAllDeepFromCursor(Cursor cursor) {
        // Pre-sizes the list to the cursor's row count.
        int count = cursor.getCount();
        List<Message2> list = new ArrayList<Message2>(count);
        
        if (cursor.moveToFirst()) {
            // Takes the identity-scope lock once for the whole loop and reserves room for all
            // rows, which is why each loadCurrentDeep call passes lock=false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Released in finally so an exception while reading a row cannot leave the
                // identity scope locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty list without touching the identity scope. The cursor is
        // left open here; loadDeepAllAndCloseCursor is the variant that closes it.
        return list;
    }
    
    public List<Message2> loadDeepAllAndCloseCursor(Cursor cursor) {
        // Closes the cursor even if reading a row throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Message2> queryDeep(String where, String... selectionArg) {
        // The where text is appended directly after the deep SELECT, so it must start with its own
        // keyword and refer to columns through the aliases, e.g. "WHERE T.\"GROUP_JID\"=?" with
        // one selection argument.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
