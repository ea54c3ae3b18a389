package app.chat2

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.KeyStore

object SecureStorage {

    /**
     * Provider that encapsulates encrypted shared prefs
     */
    val prefsProvider: PrefsProvider = PrefsProvider()

    class PrefsProvider {

        /**
         * Obtain an [SharedPreferences] instance which uses the default key for AES-GCM encryption.
         */
        @Synchronized
        fun getEncryptedPrefs(context: Context): SharedPreferences {
            return EncryptedSharedPreferences.create(
                "salt_prefs",
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    /** The Android keystore, loaded once when this object is first used. */
    val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        // The keystore must be loaded before use. AndroidKeyStore takes no stream or password,
        // hence null.
        load(null)
    }
}
