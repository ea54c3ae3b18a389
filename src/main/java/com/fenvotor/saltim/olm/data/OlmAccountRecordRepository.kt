package com.fenvotor.saltim.olm.data

import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.OLMAccountRecordDao
import com.fenvotor.saltim.db.OlmAccountRecord
import com.fenvotor.saltim.olm.model.OlmPreKey
import com.fenvotor.saltim.olm.model.OlmPreKeyPush
import org.matrix.olm.OlmAccount
import org.matrix.olm.OlmException
import timber.log.Timber

/**
 * Holds this device's single OlmAccount row; every reader here assumes the table has zero or one
 * record.
 */
class OlmAccountRecordRepository {
    private val dao: OLMAccountRecordDao = DatabaseManager.getOlmAccountRecordDao()

    /**
     * Generate one time key pair to upload to server.
     *
     */
    fun generateOneTimeKeys() {
        // A missing account throws, but an OlmException during generation is only logged and
        // nothing is saved.
        val olmAccount = getMyAccount() ?: throw RuntimeException("No OlmAccount available to generate oneTimeKeys")
        try {
            olmAccount.generateOneTimeKeys(100) // Generate another 100 one time keys
            // The stored record only reflects the new keys once the account is saved here.
            setMyAccount(olmAccount) //store them in our account
            Timber.v("Successfully generated one time keys")
        } catch (e: OlmException) {
            Timber.e("Failed to generate one time keys")
        }
    }

    /**
     * Return our olm account object
     */
    fun getMyAccount(): OlmAccount? {
        Timber.v("OLM: There are this many accounts: %s", dao.count())
        // No rows means no account yet (null); more than one row breaks the single-account rule
        // and throws.
        return when {
            dao.count() <= 0 -> null
            dao.count() > 1 -> throw RuntimeException("There is more than one OlmAccount")
            else -> dao.loadAll()[0].account
        }
    }

    /**
     * Return our olm account record
     */
    fun getMyAccountRecord(): OlmAccountRecord? {
        val list = dao.loadAll()
        // Returns the first row whenever any exist, without the single-row check made in
        // getMyAccount.
        return if (list.isNullOrEmpty())
            null
        else
            dao.loadAll()[0]
    }

    /**
     * Return boolean that identifies if we have or havn't pushed one time key to server
     * @return false if we've yet to push, true if we've pushed
     */
    fun hasPushedPreKeys(): Boolean {
        // Unlike getMyAccount, an empty table throws here instead of returning null or false.
        return when {
            dao.count() <= 0 -> throw RuntimeException("No OlmAccount object while handling 'hello' response")
            dao.count() > 1 -> throw RuntimeException("There is more than one OlmAccount")
            else -> dao.loadAll()[0].hasPushedPreKeys
        }
    }

    /**
     * Prepare the preKey push object
     * @return OlmPreKeyPush object if generation is successful
     */
    fun preparePreKeyPush(): OlmPreKeyPush? {
        Timber.v("OLM: Generating one time key push object")
        val olmAccount = getMyAccount() ?: throw RuntimeException("No OlmAccount available to generate oneTimeKeys")
        try {
            val curve25519Key = olmAccount.identityKeys()["curve25519"]

            //Pull one time key of type curve25519 out
            val oneTimeCurve25519Keys = olmAccount.oneTimeKeys()["curve25519"]

            //Attach all one time keys to our olm pre key list
            val list = mutableListOf<OlmPreKey>()
            // Pre-key ids start at 1 and follow the key map's iteration order, so three keys get
            // ids 1, 2 and 3.
            var counter = 1
            // A missing curve25519 entry throws NullPointerException, which the OlmException
            // handler does not catch.
            for (key in oneTimeCurve25519Keys!!)
            {
                list.add(OlmPreKey(counter, key.value, olmAccount.signMessage(key.value)))
                counter ++
            }

            // The curve25519 identity key is signed like the one-time keys and sent with the
            // ed25519 identity key.
            return OlmPreKeyPush(curve25519Key, olmAccount.signMessage(curve25519Key), olmAccount.identityKeys()["ed25519"], list)

        } catch (e: OlmException)
        {
            Timber.e("Failed to generate one time key push")
            return null
        }
    }

    /**
     * Inserts or replaces our account record in DB with the parameter account obj
     */
    fun setMyAccount(account: OlmAccount?) {
        // Reuses the existing row so the table stays at one record; a new record is made only when
        // none exists.
        val olmAccountRecord = getMyAccountRecord() ?: OlmAccountRecord()

        olmAccountRecord.account = account
        dao.insertOrReplace(olmAccountRecord)
    }
}
