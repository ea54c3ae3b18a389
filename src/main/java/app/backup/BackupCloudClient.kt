/*
 * Builds S3 access for backups from short-lived session credentials kept in encrypted preferences.
 * loadCredentials reads the stored credential JSON and returns a key map only while its expiration
 * is still ahead; otherwise it returns null, telling the caller the stored set is missing or
 * expired. saveCredentials stores a JSON set and returns the same map. Either map feeds
 * createS3Client or createTransferUtility, which point the client at the portal host rather than
 * the default AWS endpoint. getUserUuid separately reads a user id from PrefsHelper.
 */
package app.backup

import android.content.Context
import app.chat2.SecureStorage
import app.profile.AppConfig
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.internal.StaticCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.fenvotor.saltim.PrefsHelper
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class BackupCloudClient {
    val preferences = PrefsHelper()

    fun getUserUuid(): String {
        var userUuid = PrefsHelper.getSecureString("user_uuid", null)
        // An empty string is treated the same as a missing value, and both throw.
        if (userUuid == null || userUuid.isEmpty()) {
            throw IllegalArgumentException("User UUID could not be found in preferences.")
        }
        return userUuid
    }

    companion object {
        /**
         * Reads the keys access_key_id, secret_access_key and session_token, the same three that
         * saveCredentials puts into the map.
         */
        fun createS3Client(credentialMap: HashMap<String, String>): AmazonS3Client {
            val awsCreds = BasicSessionCredentials(
                credentialMap["access_key_id"],
                credentialMap["secret_access_key"],
                credentialMap["session_token"],
            )
            val awsConfig = ClientConfiguration()
            // The builder output is passed through the S3ClientOptions copy constructor before
            // being set on the client below.
            val s3Options = S3ClientOptions.builder().disableChunkedEncoding().build()

            val client = AmazonS3Client(StaticCredentialsProvider(awsCreds), awsConfig)
            client.setEndpoint(String.format(Locale.UK, "https://%s", AppConfig.getPortalHost()))
            client.setS3ClientOptions(S3ClientOptions(s3Options))

            return client
        }

        fun createTransferUtility(
            context: Context,
            credentialMap: HashMap<String, String>
        ): TransferUtility {
            // Each call builds a new S3 client from the map, and uploads or downloads default to
            // the "app-backups" bucket.
            return TransferUtility.builder()
                .s3Client(createS3Client(credentialMap))
                .context(context)
                .defaultBucket("app-backups")
                .build()
        }
    }
    fun loadCredentials(context: Context): HashMap<String, String>? {
        // Get credential hashmap from if not yet expired
        val prefs = SecureStorage.prefsProvider.getEncryptedPrefs(context)
        val jsonCredentialsString = prefs.getString(
            "backup_credentials_json",
            null
        )

        if (jsonCredentialsString != null && jsonCredentialsString.isNotEmpty()) {
            val backupCredentials = JSONObject(jsonCredentialsString)
            // There is no zone in the pattern, so the expiration is parsed in the device's default
            // time zone. A value not in this form makes parse throw, and a missing "expiration"
            // key makes getString throw.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val expiration = format.parse(backupCredentials.getString("expiration"))
            val now: Date = Date()

            if (expiration != null) {
                // The comparison is strict: with now at 1000 ms and expiration at 2000 ms the set
                // is used, but when both equal 2000 ms it counts as expired and null is returned.
                if (now.time < expiration.time) {
                    // Goes through saveCredentials to build the map, which also writes the same
                    // JSON back to the encrypted prefs.
                    return saveCredentials(context, backupCredentials)
                }
            }
        }

        return null
    }

    fun saveCredentials(context: Context, backupCredentials: JSONObject): HashMap<String, String> {
        val credentialMap: HashMap<String, String> = HashMap()

        val prefs = SecureStorage.prefsProvider.getEncryptedPrefs(context)
        // The JSON is stored before the keys are read below, so a set missing a key is still saved
        // even though getString then throws.
        prefs.edit()
            .putString(
                "backup_credentials_json",
                backupCredentials.toString()
            )
            .apply()

        credentialMap["access_key_id"] = backupCredentials.getString("access_key_id")
        credentialMap["secret_access_key"] = backupCredentials.getString("secret_access_key")
        credentialMap["session_token"] = backupCredentials.getString("session_token")

        return credentialMap
    }
}
