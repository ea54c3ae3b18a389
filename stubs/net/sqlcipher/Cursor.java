/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load here.
 * Not the SQLCipher library: the cursor type its SQLiteDatabase.rawQuery returns, over Android's
 * own SQLite cursor.
 */
package net.sqlcipher;

/** The cursor type that SQLiteDatabase.rawQuery returns (greenDAO's EncryptedDatabase links to it). */
public interface Cursor extends android.database.Cursor {
}
