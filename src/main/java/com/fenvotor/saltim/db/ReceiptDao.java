/*
 * Maps Receipt entities to the RECEIPT table for the greenDAO base class, with bind index n + 1
 * and cursor column offset + n for property ordinal n. The delivered Date is written as its epoch
 * milliseconds in an INTEGER column and rebuilt as a Date on read, so it round-trips to the
 * millisecond. It keeps no DaoSession and does not override attachEntity.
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
 * DAO for table "RECEIPT".
 * Delivery receipts kept until their message is stored. MESSAGE_ID is UNIQUE, so
 * insertOrReplace keeps one row per message id.
*/
public final class ReceiptDao extends AbstractDao<Receipt, Long> {

    public static final String TABLENAME = "RECEIPT";

    /**
     * Properties of entity Receipt.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property Delivered = new Property(2, java.util.Date.class, "delivered", false, "DELIVERED");
    }

    public ReceiptDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; no field keeps it.
     */
    public ReceiptDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, running this on a database that already has the table makes
        // execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The UNIQUE column makes a plain insert of a second receipt for the same message id fail
        // with a constraint error; SQLite still allows any number of rows whose MESSAGE_ID is
        // NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"RECEIPT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MESSAGE_ID\" TEXT UNIQUE ," + // 1: messageId
                "\"DELIVERED\" INTEGER);"); // 2: delivered
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECEIPT\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Receipt entity) {
        // Cleared first so a reused statement carries no value from an earlier receipt; skipped
        // null fields become SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so SQLite assigns the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }
 
        java.util.Date delivered = entity.getDelivered();
        if (delivered != null) {
            // Example: a Date 1500 ms after the epoch binds as 1500; a null date leaves DELIVERED
            // as NULL.
            stmt.bindLong(3, delivered.getTime());
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Receipt entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }
 
        java.util.Date delivered = entity.getDelivered();
        if (delivered != null) {
            stmt.bindLong(3, delivered.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Receipt readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order id, messageId, delivered.
        Receipt entity = new Receipt( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // messageId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)) // delivered
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Receipt entity, int offset) {
        // Fills an existing entity in place, with the same column mapping as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDelivered(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
     }
    
    @Override
    public final Long updateKeyAfterInsert(Receipt entity, long rowId) {
        // Writes the row id SQLite assigned back into the receipt, so a later update or delete
        // finds the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Receipt entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Receipt entity) {
        // Needs a non-null entity; a receipt with a null id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }

}
