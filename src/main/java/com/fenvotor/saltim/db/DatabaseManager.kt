package com.fenvotor.saltim.db

import android.content.Context
import app.account.AccountHelper
import androidx.core.content.edit
import app.chat2.SecureStorage
import codec.Base64Encoder
import org.greenrobot.greendao.database.EncryptedDatabase
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import org.greenrobot.greendao.database.Database
import timber.log.Timber
import org.greenrobot.greendao.async.AsyncSession
import org.greenrobot.greendao.identityscope.IdentityScopeType
import java.io.File
import java.io.UnsupportedEncodingException
import java.security.SecureRandom

object DatabaseManager {

    const val DB_NAME = "saltim_database"

    const val SQLITE_QUERY_VAR_LIMIT = 999

    private val FILTER = "[DB-MGR]"

    /**
     * Null until setupDb or setDaoSession runs; while null, every DAO getter throws
     * NullPointerException.
     */
    private var session: DaoSession? = null

    /**
     * Attached only to the direct SQLCipher opens in this object; postKey runs after the key is
     * applied, so cipher_migrate works on an unlocked file.
     */
    private val migrationHook = object : SQLiteDatabaseHook {
        override fun postKey(database: SQLiteDatabase?) {
            timber.log.Timber.i("$FILTER running postKey migration")
            val cursor = database!!.rawQuery("PRAGMA cipher_migrate;", null)
            val result = if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                cursor.getString(0).also {
                    cursor.close()
                }
            } else {
                Timber.i("$FILTER Cursor is empty")
                cursor?.close()
                ""
            }

            Timber.i("$FILTER Post migration value: $result")
        }

        override fun preKey(database: SQLiteDatabase?) {
        }
    }

    /**
     * Deletes rows only; attachment files on disk stay, which is why wipe removes them first.
     */
    fun clearDb() {
        getContactDao().deleteAll()
        getGroupDao().deleteAll()
        getGroupMemberDao().deleteAll()
        getCallDao().deleteAll()
        getMessageDao().deleteAll()
        getAttachmentDao().deleteAll()
        getConferenceParticipantDao().deleteAll()
        getUnsentStanzaDao().deleteAll()
        getInvitesDao().deleteAll()
        getDBPreKeyDao().deleteAll()
        getDBSignedPreKeyDao().deleteAll()
        getRosterCircleDao().deleteAll()
        getOlmSessionRecordDao().deleteAll()
        getOlmAccountRecordDao().deleteAll()
        getBroadcastMessageDao().deleteAll()
        getMessageStatusDao().deleteAll()
        getReceiptSyncDao().deleteAll()
    }

    /**
     * Paths come from the attachment rows, so this must run before clearDb empties that table;
     * rows with a null or empty local_path and files that are already gone are skipped.
     */
    private fun deleteAllAttachments() {
        //Delete all attachment
        getAttachmentDao().loadAll()?.run {
            forEach {
                if (it.local_path != null && it.local_path.isNotEmpty()) {

                    //Delete the file if it exists
                    File(it.local_path).run {
                        if (exists()) {
                            delete()
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a new AsyncSession on every call instead of reusing one.
     */
    fun getAsyncMessageDao(): AsyncSession = session!!.startAsyncSession()

    @JvmStatic fun getAttachmentDao(): AttachmentDao = session!!.attachmentDao

    fun getBroadcastMessageDao(): BroadcastMessageDao = session!!.broadcastMessageDao

    fun getCallDao(): CallDao = session!!.callDao

    @JvmStatic fun getConferenceParticipantDao(): ConferenceParticipantDao = session!!.conferenceParticipantDao

    @JvmStatic fun getContactDao(): ContactDao = session!!.contactDao

    /**
     * Returns an empty string when no password is stored yet; setupDb reads empty as "generate
     * one" for a new user and "rekey" for an existing one.
     */
    private fun getDBPass(context: Context): String {
        return SecureStorage.prefsProvider.getEncryptedPrefs(context).getString("encrypted_db_string", "")!!
    }

    fun getDBPreKeyDao(): DBPreKeyDao = session!!.dbPreKeyDao

    fun getDBSignedPreKeyDao(): DBSignedPreKeyDao = session!!.dbSignedPreKeyDao

    fun getDaoSession() = session

    fun getGroupDao(): GroupDao = session!!.groupDao

    @JvmStatic fun getGroupMemberDao(): GroupMemberDao = session!!.groupMemberDao

    @JvmStatic fun getInvitesDao(): InvitesDao = session!!.invitesDao

    @JvmStatic fun getMessageDao(): MessageDao = session!!.messageDao

    fun getMessageStatusDao(): MessageStatusDao = session!!.messageStatusDao

    fun getOlmAccountRecordDao(): OLMAccountRecordDao = session!!.olmAccountRecordDao

    fun getOlmSessionRecordDao(): OLMSessionRecordDao = session!!.olmSessionRecordDao

    fun getReceiptSyncDao(): ReceiptDao = session!!.receiptDao

    fun getRosterCircleDao(): RosterCircleDao = session!!.rosterCircleDao

    @JvmStatic fun getUnsentStanzaDao(): UnsentStanzaDao = session!!.unsentStanzaDao

    /**
     * Keys the database with the currently stored password, so that password must be saved before
     * this is called.
     */
    private fun openDatabase(context: Context): Database {
        return SaltDatabaseHelper(context).getEncryptedWritableDb(getDBPass(context))
    }

    /**
     * Replaces or clears the shared session directly; passing null makes every DAO getter throw.
     */
    fun setDaoSession(session: DaoSession?) {
        Timber.v("$FILTER Setting the session to $session")
        DatabaseManager.session = session
    }

    fun setupDb(context: Context, seed: String) {
        timber.log.Timber.i("$FILTER SetupDB")
        // SQLCipher's native libraries must be loaded before any of the opens or the rekey below.
        SQLiteDatabase.loadLibs(context);

        val database: Database = when {
            AccountHelper.findAccount(context) == null -> {
                timber.log.Timber.i("$FILTER user has not auth'ed yet. Creating DB pass")

                //If this value is empty in secure prefs, we need to generate a pass, otherwise open DB
                if (getDBPass(context).isEmpty()) {
                    // A password is generated only when none is stored, so a database already
                    // keyed with the stored one stays readable.
                    SecureStorage.prefsProvider.getEncryptedPrefs(context).edit(action = {
                        putString("encrypted_db_string", genPass())
                    })
                }
                openDatabase(context)
            }
            else -> {
                timber.log.Timber.i("$FILTER user has already auth'ed. Attempting to open DB")
                // For an existing account, a plain open with the stored password is tried first;
                // any exception leads to one of the two fallbacks below.
                try {
                    openDatabase(context)
                } catch (e: Exception) {
                    timber.log.Timber.i("$FILTER user has already auth'ed. Failed to open DB. Attempting migration")
                    timber.log.Timber.i("$FILTER user has already auth'ed. Attempting to open DB with cipher migration")

                    val dbPass = getDBPass(context)
                    timber.log.Timber.i("[DB-MGR]Opening with stored pass")

                    // With no stored password, the file is opened with a key built from the seed's
                    // hashCode, rekeyed to a fresh random password that is saved, then reopened
                    // normally through openDatabase.
                    if (dbPass.isEmpty()) {
                        //Update to secure password
                        updateDatabasePass(context, "saltim${seed.hashCode()}")
                        openDatabase(context)
                    } else {
                        // With a stored password, the file is reopened directly so migrationHook
                        // runs cipher_migrate after keying; an exception here propagates and
                        // leaves session unchanged.
                        EncryptedDatabase(SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_NAME), dbPass, null, migrationHook))
                    }
                }
            }
        }

        timber.log.Timber.i("$FILTER DB opened.")

        //Make sure database is using Write Ahead Logging
        enableWriteAheadLogging(database)

        Timber.i("$FILTER Creating new DB session")
        // IdentityScopeType.None turns off greenDAO's identity cache, so each query returns fresh
        // entity objects rather than shared instances.
        session = DaoMaster(database).newSession(IdentityScopeType.None)
    }

    /**
     * Opens the file keyed with seed, re-encrypts it under a newly generated password, and only
     * then saves that password for openDatabase to use.
     */
    private fun updateDatabasePass(context: Context, seed: String): String {
        val newPass = genPass()
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_NAME), seed, null, migrationHook).run {
            rawQuery(String.format("PRAGMA rekey = \"%s\";", newPass), null)
            close()
        }

        //Save the pass
        SecureStorage.prefsProvider.getEncryptedPrefs(context).edit(action = {
            putString("encrypted_db_string", newPass)
        })

        return newPass
    }

    private fun enableWriteAheadLogging(database: Database) {
        timber.log.Timber.i("$FILTER Enabling WAL")
        try {
            database.rawQuery("PRAGMA journal_mode = WAL;", null).run {
                moveToFirst()
                close()
            }
        } catch (e: Exception) {
            timber.log.Timber.e("$FILTER Failed to enable WAL")
        }
    }

    /**
     * Fills 128 random bytes and writes them out as Base64 text; outBuff has room for 176 bytes,
     * and the trace below uses 174.
     */
    private fun genPass(): String {
        val buffer = ByteArray(128)
        SecureRandom().nextBytes(buffer)
        val outBuff = ByteArray(176)

        // Base64-encode the random bytes three at a time, breaking the line every 76 characters
        var xfound = 0
        var output = 0
        var i = 0
        // The loop covers whole 3-byte groups while at least 3 bytes remain: i runs 0, 3, ...,
        // 123, giving 42 groups and 168 characters, as output advances 4 per group.
        while (i < buffer.size - 2) {
            Base64Encoder.encode(buffer, i + 0, 3, outBuff, output, 0)
            xfound += 4
            // After each 19 groups (76 characters) a newline is written just past the group's 4
            // characters and output skips over it; with 42 groups this happens twice, making 170
            // bytes.
            if (xfound == 76) {
                outBuff[output + 4] = '\n'.code.toByte()
                xfound = 0
                output++
            }
            i += 3
            output += 4
        }

        // The 2 leftover bytes (i = 126) are encoded into 4 more characters, bringing output to
        // 174.
        if (i < buffer.size) {
            Base64Encoder.encode(buffer, i + 0, buffer.size - i, outBuff, output, 0)
            output += 4
        }

        val pass: String
        try {
            // Only the first output bytes become the string, so the unused tail of outBuff is
            // dropped.
            pass = String(outBuff, 0, output, charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            return String(outBuff, 0, output)
        }

        return pass
    }

    /**
     * Attachment files go first because their paths are read from rows that clearDb then deletes.
     */
    fun wipe() {
        deleteAllAttachments()
        clearDb()
    }

}
