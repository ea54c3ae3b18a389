/*
 * Stores Olm sessions keyed by contact jid in a greenDAO table and wraps session encryption and
 * decryption so the stored copy follows each change. Callers store a session with addSession,
 * fetch it with getSessionByJid, then pass it to encrypt or decrypt, which rewrite the row found
 * by session identifier through updateOlmRecord. Failures while encrypting, decrypting, storing or
 * updating are logged and become a null result or a skipped write.
 */
package com.fenvotor.saltim.olm.data

import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.OLMSessionRecordDao
import com.fenvotor.saltim.db.OlmSessionRecord
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmSession
import timber.log.Timber

class OlmSessionRecordRepository {

    private val dao: OLMSessionRecordDao = DatabaseManager.getOlmSessionRecordDao()

    fun loadByJid(jid: String?): OlmSessionRecord? {
        // unique gives null when nothing matches and throws when several rows do.
        val record = dao.queryBuilder().where(OLMSessionRecordDao.Properties.Jid.eq(jid)).unique()
        return when {
            record == null -> null
            else -> record
        }
    }

    /**
     * Decrypting advances the session's ratchet state, so the session is saved afterwards to keep
     * the stored copy usable for the next message. A null session gives null without decrypting;
     * any exception is logged with the message type and gives null.
     */
    fun decrypt(olmSession: OlmSession?, olmMessage: OlmMessage): String? {
        try {
            Timber.i("[MSG-TRACK] Mtype: %s", olmMessage.mType)
            Timber.i("[MSG-TRACK] Session identifier: %s", olmSession?.sessionIdentifier())

            //Decrypt message
            val clearText = olmSession?.decryptMessage(olmMessage)

            //Update record to reflect new session information
            updateOlmRecord(olmSession)

            return clearText
        } catch (e: Exception) {
            Timber.e("[MSG-TRACK] Failed to decrypt message. Exception: $e")
            Timber.i("[MSG-TRACK] Mtype: %s", olmMessage.mType)
        }

        return null
    }

    /**
     * Unlike decrypt, this does not write the session back to the database; any exception is
     * logged and gives null.
     */
    fun decryptPreKey(olmSession: OlmSession, olmMessage: OlmMessage?) : String?
    {
        try {
            //Decrypt message
            val clearText = olmSession.decryptMessage(olmMessage)

            return clearText
        } catch (e: Exception) {
            Timber.e("Failed to decrypt message. Exception: $e")
        }

        return null
    }

    /**
     * Inserts or replaces an OlmSession object in the database. Stored against the parameters jid
     * @param jid
     * @param olmSession the session to store in DB
     */
    fun addSession(jid: String, olmSession: OlmSession) {
        // If any step throws, including loadByJid finding several rows for the jid, the error is
        // only logged and no new row is inserted.
        try {
            //Check to make sure we don't already have the session
            val dbSession = loadByJid(jid)

            // Deleting the old row first keeps at most one row per jid, which the unique() lookups
            // in loadByJid and getSessionByJid need.
            if (dbSession != null) {
                Timber.i("We're attempting to add a session for a jid that we already have a session for. Dropping current session and using the new one")
                dao.delete(dbSession)
            }

            //Store session in DB
            val newRecord = OlmSessionRecord()
            newRecord.jid = jid
            newRecord.sessionId = olmSession.sessionIdentifier()
            newRecord.session = olmSession
            dao.insert(newRecord)
            Timber.d("OLM: Stored sesssion for $jid with id: ${olmSession.sessionIdentifier()}")
        } catch (e: Exception) {
            Timber.e("Failed to store session for jid: $jid. Exception: $e")
        }
    }

    fun getSessionByJid(jid: String): OlmSession? {
        val olmSessionRecord = dao.queryBuilder().where(OLMSessionRecordDao.Properties.Jid.eq(jid)).unique()
            ?: return null

        // The identifier is read only for logging, so a failure there is caught and the session is
        // still returned.
        try {
            Timber.d("OLM: Retreived sesssion for $jid with id: ${olmSessionRecord.session.sessionIdentifier()}")
        } catch (e: Exception){
            Timber.i("Caught exception with session with no identifier$e")
            e.printStackTrace()
        }
        return olmSessionRecord.session
    }

    fun updateOlmRecord(session: OlmSession?) {
        try {
            // uniqueOrThrow throws when no row has this identifier, so a session never stored
            // through addSession is not saved and the error is only logged.
            val olmSessionRecord  = dao.queryBuilder().where(OLMSessionRecordDao.Properties.SessionId.eq(session?.sessionIdentifier())).uniqueOrThrow()

            olmSessionRecord.session = session
            dao.update(olmSessionRecord)
        } catch (e: Exception) {
            Timber.i("[MSG-TRACK]Exception thrown in update olmRecord: $e")
            e.printStackTrace()
        }
    }

    fun delete(olmSessionRecord: OlmSessionRecord) {
        dao.delete(olmSessionRecord)
    }

    fun encrypt(olmSession: OlmSession?, clearMsg: String?): OlmMessage? {
        // A null session or text returns null without touching the database.
        if (olmSession == null || clearMsg == null) return null

        try {
            //Create encrypted chat message
            val olmMessage = olmSession.encryptMessage(clearMsg)
            // Encrypting also advances the session state, so it is saved before the message is
            // returned.
            updateOlmRecord(olmSession)
            return olmMessage
        } catch (e: Exception) {
            Timber.e("Failed to encrypt clearMsg. Exception: $e")
        }

        return null
    }
}
