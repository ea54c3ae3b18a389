/*
 * Defines the greenDAO schema. It names every entity DAO three times: once for table creation,
 * once for table dropping and once for registration. It then hands out DaoSession objects built
 * from the registered configurations. The open helpers compare SCHEMA_VERSION with the version
 * stored in the database file. OpenHelper creates all tables on a fresh file, while DevOpenHelper
 * handles a version change by dropping and recreating every table, losing stored data. A DAO added
 * to the schema has to appear in all three lists.
 */
package com.fenvotor.saltim.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

public final class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper as the database version; raising it makes the next open of an
     * older file run onUpgrade.
     */
    public static final int SCHEMA_VERSION = 76;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AttachmentDao.createTable(db, ifNotExists);
        BroadcastMessageDao.createTable(db, ifNotExists);
        CallDao.createTable(db, ifNotExists);
        ConferenceParticipantDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        DBPreKeyDao.createTable(db, ifNotExists);
        DBSignedPreKeyDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        GuestDao.createTable(db, ifNotExists);
        InvitesDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        MessageStatusDao.createTable(db, ifNotExists);
        OLMAccountRecordDao.createTable(db, ifNotExists);
        OLMSessionRecordDao.createTable(db, ifNotExists);
        ReceiptDao.createTable(db, ifNotExists);
        RosterCircleDao.createTable(db, ifNotExists);
        UnsentStanzaDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        AttachmentDao.dropTable(db, ifExists);
        BroadcastMessageDao.dropTable(db, ifExists);
        CallDao.dropTable(db, ifExists);
        ConferenceParticipantDao.dropTable(db, ifExists);
        ContactDao.dropTable(db, ifExists);
        DBPreKeyDao.dropTable(db, ifExists);
        DBSignedPreKeyDao.dropTable(db, ifExists);
        GroupDao.dropTable(db, ifExists);
        GroupMemberDao.dropTable(db, ifExists);
        GuestDao.dropTable(db, ifExists);
        InvitesDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        MessageStatusDao.dropTable(db, ifExists);
        OLMAccountRecordDao.dropTable(db, ifExists);
        OLMSessionRecordDao.dropTable(db, ifExists);
        ReceiptDao.dropTable(db, ifExists);
        RosterCircleDao.dropTable(db, ifExists);
        UnsentStanzaDao.dropTable(db, ifExists);
    }

    /**
     * Declared abstract and defines no onUpgrade, leaving version changes to subclasses such as
     * DevOpenHelper.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false suffices because onCreate runs only for a newly created database that has no
            // tables yet.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! */
    public static final class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    /**
     * Registration puts each DAO's configuration into daoConfigMap, from which each session
     * created below builds its DAOs.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(BroadcastMessageDao.class);
        registerDaoClass(CallDao.class);
        registerDaoClass(ConferenceParticipantDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(DBPreKeyDao.class);
        registerDaoClass(DBSignedPreKeyDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(GuestDao.class);
        registerDaoClass(InvitesDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(MessageStatusDao.class);
        registerDaoClass(OLMAccountRecordDao.class);
        registerDaoClass(OLMSessionRecordDao.class);
        registerDaoClass(ReceiptDao.class);
        registerDaoClass(RosterCircleDao.class);
        registerDaoClass(UnsentStanzaDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The Session identity scope caches loaded entities per session, so loading the same row
        // twice in one session yields the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Each call builds a fresh DevOpenHelper and writable database, so opening an older file
     * through it drops all tables.
     */
    public static DaoSession newDevSession(Context context, String name) {
        Database db = new DevOpenHelper(context, name).getWritableDb();
        return new DaoMaster(db).newSession();
    }
}
