/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load here.
 * Not the SQLCipher library: the database hands on to Android's own SQLite, unencrypted.
 */
package net.sqlcipher.database;

/** Called around the keying of a database that SQLiteDatabase.openOrCreateDatabase opens. */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
