/*
 * Downloads a backup from cloud storage and reads the metadata stored with it. Both restore and
 * fetchMetadata first try cached credentials. When none are cached, they fetch credentials from
 * the backup-details API, save them, and then go on to downloadBackup or getMetadata. In every
 * path the object key is the user's UUID. The storage client and the transfer utility are built
 * from the credentials map through createS3Client and createTransferUtility.
 */
package app.backup

import android.content.Context
import android.os.StatFs
import android.text.format.Formatter

import com.amazonaws.AmazonServiceException
import com.amazonaws.services.s3.model.GetObjectRequest
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.services.backup.RestoreBackupService

import java.io.File
import java.io.IOException
import java.text.ParseException
import java.util.Collections
import java.util.Locale
import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class BackupRestorer : BackupCloudClient() {

    /**
     * Cached credentials are used when present. Otherwise they are fetched from the API, saved,
     * and then the download starts. If that call fails, the callback gets the error.
     */
    fun restore(service: RestoreBackupService, file: File, callback: DownloadCallback) {
        val backupCredentials = loadCredentials(service)
        if (backupCredentials == null) {
            val response = ApiUtils.apiGetBackupDetails()
            if (response.isSuccessful) {
                // Only the credentials object of the response body is used. saveCredentials turns
                // it into the string map that the download works with.
                val json = JSONObject(response.body!!.string())
                val credentialsObject = json.getJSONObject("credentials")
                val credentials = saveCredentials(service, credentialsObject)
                downloadBackup(service, callback, file, credentials)
            } else {
                Timber.e(String.format("Get backup details failed: %d - %s", response.code, response.message))
                // The failed response is closed here, since its body is never read. On success,
                // reading the body with string() consumes it.
                response.close()
                callback.onError(IOException("Get backup details failed: ${response.code}"))
            }
        } else {
            downloadBackup(service, callback, file, backupCredentials)
        }
    }

    fun getMetadata(credentials: HashMap<String, String>): Map<String, Any> {
        val amazonS3 = createS3Client(credentials)
        return try {
            // The request only carries the bucket and the key, which is the user's UUID. The
            // metadata call reads the object's headers without downloading its contents.
            val objectRequest = GetObjectRequest("app-backups", getUserUuid())
            val metadata = amazonS3.getObjectMetadata(objectRequest.bucketName, objectRequest.key)
            // The case-insensitive order lets callers look up header names such as Content-Length
            // in any letter case. The caller receives an unmodifiable view of this map.
            val resultMap = TreeMap<String, Any>(String.CASE_INSENSITIVE_ORDER)
            resultMap.putAll(metadata.rawMetadata)
            Collections.unmodifiableMap(resultMap)
        } catch (e: AmazonServiceException) {
            Timber.e(String.format("Error getting backup metadata: %s, %s - %s", e.errorCode, e.statusCode, e.message))
            // A service error is logged and yields an empty map, the same result a failed details
            // call gives in fetchMetadata.
            HashMap()
        }
    }

    /**
     * A failed details call returns an empty map. A body that is not valid JSON, or that has no
     * credentials object, throws JSONException instead.
     */
    @Throws(ParseException::class, JSONException::class)
    fun fetchMetadata(context: Context): Map<String, Any> {
        val backupCredentials = loadCredentials(context)
        if (backupCredentials == null) {
            val response = ApiUtils.apiGetBackupDetails()
            if (response.isSuccessful) {
                val json = JSONObject(response.body!!.string())
                val credentialsObject = json.getJSONObject("credentials")
                val credentials = saveCredentials(context, credentialsObject)
                return getMetadata(credentials)
            } else {
                Timber.e(String.format("Get backup details failed: %d - %s", response.code, response.message))
                response.close()
                return HashMap()
            }
        }
        return getMetadata(backupCredentials)
    }

    fun downloadBackup(
        service: RestoreBackupService,
        callback: DownloadCallback,
        file: File,
        credentials: HashMap<String, String>
    ) {
        try {
            val transferUtility = createTransferUtility(service, credentials)

            // Log the available disk space.
            val stat = StatFs(service.filesDir.path)
            // Free bytes are the available block count times the block size, for example 1,000,000
            // blocks × 4096 bytes = 4,096,000,000 bytes.
            val availableSpace = stat.availableBlocksLong * stat.blockSizeLong
            Timber.i("[RESTORE] Available disk space: " + Formatter.formatShortFileSize(service, availableSpace))

            // The download runs in the background. The caller's callback is handed to
            // TransferProgressListener rather than invoked here.
            transferUtility.download(getUserUuid(), file)
                    .setTransferListener(TransferProgressListener(callback))
        } catch (e: Exception) {
            val errMsg = String.format(Locale.UK, "Error downloading backup: %s", e.message)
            Timber.e(errMsg)
            throw e
        }
    }
}
