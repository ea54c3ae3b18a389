/*
 * Converts Attachment objects to rows of the ATTACHMENT SQLite table and back, through the hooks
 * greenDAO's AbstractDao calls while it runs its own compiled statements. Each field has a
 * Property whose ordinal is its place in the CREATE TABLE column list and its cursor offset in
 * readEntity, and one less than its bind index in bindValues, so these places must be changed
 * together. Writes pass through bindValues, and reads pass through readKey and the two readEntity
 * forms. An insert made without an id gets the new row id written back by updateKeyAfterInsert. A
 * null field is never bound, so it is stored as SQL NULL and read back as Java null.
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
 * DAO for table "ATTACHMENT".
 * Rows are plain: an Attachment holds no session, and a message reaches its attachment through
 * MESSAGE.ATTACHMENT_ID.
*/
public final class AttachmentDao extends AbstractDao<Attachment, Long> {

    /**
     * Same name as the quoted one in createTable and dropTable, so a rename has to touch all
     * three.
     */
    public static final String TABLENAME = "ATTACHMENT";

    /**
     * Properties of entity Attachment.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * Ordinal 0 is the key: the column is declared INTEGER PRIMARY KEY, so SQLite uses it as
         * the row id, and a row inserted with id null gets a fresh id from SQLite.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Data = new Property(1, byte[].class, "data", false, "DATA");
        public final static Property Mime = new Property(2, String.class, "mime", false, "MIME");
        public final static Property Thumbnail_data = new Property(3, byte[].class, "thumbnail_data", false, "THUMBNAIL_DATA");
        public final static Property Url = new Property(4, String.class, "url", false, "URL");
        public final static Property Key = new Property(5, String.class, "key", false, "KEY");
        public final static Property Size = new Property(6, Integer.class, "size", false, "SIZE");
        public final static Property Local_path = new Property(7, String.class, "local_path", false, "LOCAL_PATH");
        public final static Property Display_name = new Property(8, String.class, "display_name", false, "DISPLAY_NAME");
        public final static Property Size_in_kb = new Property(9, Integer.class, "size_in_kb", false, "SIZE_IN_KB");
        public final static Property Num_pages = new Property(10, Integer.class, "num_pages", false, "NUM_PAGES");
        /**
         * The Boolean is kept in an INTEGER column as 1 or 0, and a null stays NULL, which is a
         * third state apart from false.
         */
        public final static Property Sending_or_sent = new Property(11, Boolean.class, "sending_or_sent", false, "SENDING_OR_SENT");
        public final static Property File_path = new Property(12, String.class, "file_path", false, "FILE_PATH");
    }

    public AttachmentDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class: this DAO keeps no copy, and Attachment has no
     * session hook to receive one.
     */
    public AttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With true, the call does nothing on a database that already has the table; with false, a
        // second call fails in execSQL because the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ATTACHMENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DATA\" BLOB," + // 1: data
                "\"MIME\" TEXT," + // 2: mime
                "\"THUMBNAIL_DATA\" BLOB," + // 3: thumbnail_data
                "\"URL\" TEXT," + // 4: url
                "\"KEY\" TEXT," + // 5: key
                "\"SIZE\" INTEGER," + // 6: size
                "\"LOCAL_PATH\" TEXT," + // 7: local_path
                "\"DISPLAY_NAME\" TEXT," + // 8: display_name
                "\"SIZE_IN_KB\" INTEGER," + // 9: size_in_kb
                "\"NUM_PAGES\" INTEGER," + // 10: num_pages
                "\"SENDING_OR_SENT\" INTEGER," + // 11: sending_or_sent
                "\"FILE_PATH\" TEXT);"); // 12: file_path
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ATTACHMENT\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Attachment entity) {
        // Statements can be reused for many entities, and null fields are skipped below instead of
        // bound, so without this clear a null field would keep the value of the entity bound
        // before it.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite bind indexes start at 1, so each index is the Property ordinal plus one; for
            // example, mime has ordinal 2 and bind index 3.
            stmt.bindLong(1, id);
        }
 
        byte[] data = entity.getData();
        if (data != null) {
            stmt.bindBlob(2, data);
        }
 
        String mime = entity.getMime();
        if (mime != null) {
            stmt.bindString(3, mime);
        }
 
        byte[] thumbnail_data = entity.getThumbnail_data();
        if (thumbnail_data != null) {
            stmt.bindBlob(4, thumbnail_data);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(6, key);
        }
 
        Integer size = entity.getSize();
        if (size != null) {
            // The Integer is widened to long, and SQLite INTEGER holds up to 64 bits, so no value
            // is lost on write.
            stmt.bindLong(7, size);
        }
 
        String local_path = entity.getLocal_path();
        if (local_path != null) {
            stmt.bindString(8, local_path);
        }
 
        String display_name = entity.getDisplay_name();
        if (display_name != null) {
            stmt.bindString(9, display_name);
        }
 
        Integer size_in_kb = entity.getSize_in_kb();
        if (size_in_kb != null) {
            stmt.bindLong(10, size_in_kb);
        }
 
        Integer num_pages = entity.getNum_pages();
        if (num_pages != null) {
            stmt.bindLong(11, num_pages);
        }
 
        Boolean sending_or_sent = entity.getSending_or_sent();
        if (sending_or_sent != null) {
            // Stored as 1L or 0L; readEntity turns any nonzero value back into true.
            stmt.bindLong(12, sending_or_sent ? 1L: 0L);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(13, file_path);
        }
    }

    /**
     * Same bindings as the DatabaseStatement form above, for callers that hold a raw Android
     * SQLiteStatement; any change to one must be copied to the other.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Attachment entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        byte[] data = entity.getData();
        if (data != null) {
            stmt.bindBlob(2, data);
        }
 
        String mime = entity.getMime();
        if (mime != null) {
            stmt.bindString(3, mime);
        }
 
        byte[] thumbnail_data = entity.getThumbnail_data();
        if (thumbnail_data != null) {
            stmt.bindBlob(4, thumbnail_data);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(6, key);
        }
 
        Integer size = entity.getSize();
        if (size != null) {
            stmt.bindLong(7, size);
        }
 
        String local_path = entity.getLocal_path();
        if (local_path != null) {
            stmt.bindString(8, local_path);
        }
 
        String display_name = entity.getDisplay_name();
        if (display_name != null) {
            stmt.bindString(9, display_name);
        }
 
        Integer size_in_kb = entity.getSize_in_kb();
        if (size_in_kb != null) {
            stmt.bindLong(10, size_in_kb);
        }
 
        Integer num_pages = entity.getNum_pages();
        if (num_pages != null) {
            stmt.bindLong(11, num_pages);
        }
 
        Boolean sending_or_sent = entity.getSending_or_sent();
        if (sending_or_sent != null) {
            stmt.bindLong(12, sending_or_sent ? 1L: 0L);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(13, file_path);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column. The offset is where this table's columns start in the cursor:
        // 0 for a plain query, higher when another table's columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Attachment readEntity(Cursor cursor, int offset) {
        // Builds a new object while loading rows. Every column is checked with isNull first,
        // because getLong or getInt on a NULL column would not return null.
        Attachment entity = new Attachment( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1), // data
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mime
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3), // thumbnail_data
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // url
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // key
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // size
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // local_path
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // display_name
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // size_in_kb
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // num_pages
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // sending_or_sent
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // file_path
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Attachment entity, int offset) {
        // Overwrites every field of an object that already exists, as refresh does; a column that
        // is NULL now sets its field to null and does not keep the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setData(cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1));
        entity.setMime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThumbnail_data(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSize(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setLocal_path(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDisplay_name(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSize_in_kb(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setNum_pages(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        // Any nonzero stored number, such as 1 or 5, reads as true; 0 reads as false and NULL as
        // null.
        entity.setSending_or_sent(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setFile_path(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }
    
    @Override
    public final Long updateKeyAfterInsert(Attachment entity, long rowId) {
        // Example: an Attachment inserted with id null that SQLite stores as row 7 gets id 7 here,
        // so a later update or save finds that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Attachment entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Attachment entity) {
        // Expects a non-null entity. greenDAO's save uses this check to update when an id is set
        // and to insert otherwise.
        return entity.getId() != null;
    }

    @Override    
    public final boolean isEntityUpdateable() {
        // True lets greenDAO refill an existing object in place through the second readEntity
        // form.
        return true;
    }

}
