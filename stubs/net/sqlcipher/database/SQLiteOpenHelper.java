/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load here.
 * Not the SQLCipher library: the database hands on to Android's own SQLite, unencrypted, and the
 * password is not checked.
 */
package net.sqlcipher.database;

import android.content.Context;

/**
 * Creates, opens and upgrades the named database file as Android's SQLiteOpenHelper does, and
 * hands the subclass this API's SQLiteDatabase (greenDAO's SqlCipherEncryptedHelper subclasses it).
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;

    /** The wrapper of the database the helper has open, so every callback sees the same object. */
    private SQLiteDatabase wrapped;
    private android.database.sqlite.SQLiteDatabase wrappedRaw;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrappedRaw != db) {
            wrappedRaw = db;
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }

    /** Opens the database for writing; password would key it under SQLCipher and is ignored here. */
    public SQLiteDatabase getWritableDatabase(String password) {
        return wrap(helper.getWritableDatabase());
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
