/*
 * Uploads a backup file to cloud storage. startBackup takes credentials from the local store; when
 * none are stored, it fetches them from the backup-details API and saves them. It then hands over
 * to uploadBackupFile, which builds a TransferUtility from the credentials, posts a zero-progress
 * Dimensions event sized to the file, and starts the upload. Progress and the result arrive later
 * through BackupUploadListener, so the method returns before the upload finishes.
 */
package app.backup

import android.content.Context
import app.common.Dimensions
import com.amazonaws.services.s3.model.ObjectMetadata
import com.fenvotor.saltim.api.ApiUtils
import org.json.JSONException
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.ParseException
import java.util.HashMap
import java.util.Locale

class BackupUploader : BackupCloudClient() {

    /**
     * Uploads a backup file to cloud storage.
     */
    @Throws(IOException::class)
    fun uploadBackupFile(context: Context, callback: BackupScheduler.DownloadListener, file: File,
                         map: HashMap<String, String>) {
        val fileInputStream = FileInputStream(file)
        try {
            val transferUtility = createTransferUtility(context, map)
            EventBus.getDefault()
                .post(Dimensions(file.length().toDouble(), 0.0))
            val metadata = ObjectMetadata()
            // Tags the stored object with backup format version "2" in its user metadata.
            metadata.addUserMetadata("BackupVersion", "2")

            transferUtility
                .upload(getUserUuid(), file, metadata)
                .setTransferListener(BackupUploadListener(callback, transferUtility))
        } catch (e: Exception) {
            val message = String.format(Locale.UK, "Error uploading backup: %s", e.message)
            Timber.e(message)
            throw e
        } finally {
            fileInputStream.close()
        }

    }

    /**
     * Upload the given file to cloud storage.
     */
    @Throws(IOException::class, ParseException::class, JSONException::class)
    fun startBackup(context: Context, file: File, callback: BackupScheduler.DownloadListener) {
        var map: HashMap<String, String>? = loadCredentials(context)

        if (map == null) {
            // Fetch credentials for cloud storage, then upload.
            val response = ApiUtils.apiGetBackupDetails()
            if (response.isSuccessful) {
                // The body must hold a "credentials" object, or getJSONObject throws
                // JSONException. The credentials are saved before use, so later backups skip this
                // request.
                val json = JSONObject(response.body!!.string())
                map = saveCredentials(context, json.getJSONObject("credentials"))
                uploadBackupFile(context, callback, file, map)
            } else {
                // On an unsuccessful response nothing is uploaded and an IOException is thrown.
                val message = String.format("Get backup details failed: %d - %s",
                    response.code, response.message)
                Timber.e(message)
                response.close()
                throw IOException(message)
            }
        } else {
            uploadBackupFile(context, callback, file, map)
        }
    }
}
