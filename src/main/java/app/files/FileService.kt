package app.files

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.events.BroadcastEvents
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import org.greenrobot.eventbus.EventBus
import java.io.ByteArrayInputStream
import app.calls.AttachmentRepository
import app.chat.XmppConnectionService
import app.device.DeviceInfoProvider
import app.device.PreferenceService
import app.media.CameraSettings
import com.fenvotor.saltim.attachments.service.PDFPreviewProvider
import com.fenvotor.saltim.db.Attachment
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's attachment files. Every attachment is kept in the app's files directory encrypted with
 * its own key (Attachment.key, a Base64 AES-256 key from AttachmentUtils.generateKey): AES-CBC with
 * a random IV written ahead of the data. The same encrypted file is what gets uploaded, so a
 * downloaded attachment is stored as it arrives and opens with the key that came with its message.
 * Decrypted copies go to a temporary folder in the cache and are removed by [deleteTemporaryFiles].
 */
class FileService(
    val context: Context,
    storageManager: CameraSettings,
    val xmppConnectionService: XmppConnectionService,
    val pdfPreviewProvider: PDFPreviewProvider,
    val deviceInfoProvider: DeviceInfoProvider,
    val attachmentKeys: AttachmentRepository,
    val preferenceService: PreferenceService,
) {

    enum class SendResult { SUCCESS, FAILED, TOO_LARGE }

    private val tempDir: File
        get() = File(context.cacheDir, TEMP_DIR).apply { mkdirs() }

    fun isImageMime(mime: String?) = mime != null && mime.lowercase().startsWith("image/")

    fun isGifMime(mime: String?) = mime.equals("image/gif", ignoreCase = true)

    fun isVideoMime(mime: String?) = mime != null && mime.lowercase().contains("video/")

    fun isAudioMime(mime: String?) = mime != null && mime.lowercase().contains("audio/")

    fun isPdfMime(mime: String?) = mime != null && mime.lowercase().contains("application/pdf")

    /** Anything that is not a picture, video or sound. */
    fun isDocument(mime: String?) = mime != null && !isImageMime(mime) && !isVideoMime(mime) && !isAudioMime(mime)

    /** An image attachment of a type Android can decode (not SVG, Photoshop or TIFF). */
    fun isDecodableImage(attachment: Attachment?): Boolean {
        val mime = attachment?.mime ?: return false
        return isImageMime(mime) && mime.lowercase() !in UNDECODABLE_IMAGES
    }

    /** The type of the content at [uri]: the resolver's answer, else the one its extension implies. */
    fun getMimeType(uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.getType(uri)?.let { return it }
        }
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()
        return if (extension.isNullOrEmpty()) null else if (extension == "3ga") "audio/3gpp" else MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /** The size in bytes of the file or content at [uri], 0 when it cannot be told. */
    fun getFileSize(uri: Uri): Long {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path?.let { File(it).length() } ?: 0L
        }
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0)
            }
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { return maxOf(it.length, 0L) }
        } catch (e: Exception) {
            Timber.w("Could not read the size of %s: %s", uri, e.toString())
        }
        return 0L
    }

    fun openInputStream2(uri: Uri): InputStream? = try {
        context.contentResolver.openInputStream(uri)
    } catch (e: FileNotFoundException) {
        null
    }

    /** A content uri other apps (camera, viewers) can be given for [file]. */
    fun getFileUri(file: File): Uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)

    /** An empty file for the camera to write a picture into. */
    fun createImageTempFile(): File = File.createTempFile("IMG_", ".jpg", tempDir)

    /**
     * Avatars are [AVATAR_SIZE] pixels square. A cropped picture smaller than that is scaled up and
     * returned; null means the picture at [uri] is large enough (or unreadable) and goes as it is.
     */
    fun createAvatar(uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val input = openInputStream2(uri) ?: return null
        input.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        if (bounds.outWidth >= AVATAR_SIZE && bounds.outHeight >= AVATAR_SIZE) return null
        val bitmap = openInputStream2(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        return Bitmap.createScaledBitmap(bitmap, AVATAR_SIZE, AVATAR_SIZE, true)
    }

    /**
     * Encrypts [input] with [key] into a new file of the files directory, named by a random UUID
     * followed by [suffix] (an extension such as ".jpg", or a name). Returns the file's path, or null
     * when it could not be written.
     */
    fun encryptStream(input: InputStream, suffix: String, key: String): String? {
        val file = File(context.filesDir, UUID.randomUUID().toString() + suffix)
        return try {
            FileOutputStream(file).use { out ->
                val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
                out.write(iv)
                CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key, iv)).use { input.copyTo(it) }
            }
            file.absolutePath
        } catch (e: Exception) {
            Timber.e(e, "Failed to encrypt file")
            file.delete()
            null
        }
    }

    /** The decrypted content of the file at [path], or null without a path or key. */
    fun openEncryptedStream(path: String?, key: String?): InputStream? {
        if (path == null || key.isNullOrEmpty()) return null
        val input = try {
            FileInputStream(path)
        } catch (e: FileNotFoundException) {
            Timber.e("Encrypted file not found: %s", path)
            return null
        }
        return try {
            val iv = ByteArray(IV_LENGTH)
            DataInputStream(input).readFully(iv)
            CipherInputStream(input, cipher(Cipher.DECRYPT_MODE, key, iv))
        } catch (e: Exception) {
            Timber.e("Failed to open encrypted file: %s", e.toString())
            input.close()
            null
        }
    }

    /** A decrypted copy of the file at [path] in the temporary folder, null when it fails. */
    fun decryptFile(path: String, key: String): File? = decryptToTemp(path, key, "")

    /**
     * A decrypted copy of the attachment's file in the temporary folder; its name ends with [name]
     * ("audio.3gpp", "pdf.pdf") so players and viewers see the type. Null when the attachment has no
     * file or key, or the file cannot be decrypted.
     */
    fun decryptAttachmentToTemp(attachment: Attachment?, name: String): File? =
        attachment?.let { decryptToTemp(it.local_path, it.key, name) }

    private fun decryptToTemp(path: String?, key: String?, name: String): File? {
        val input = openEncryptedStream(path, key) ?: return null
        val file = File.createTempFile("att", name, tempDir)
        return try {
            input.use { stream -> FileOutputStream(file).use { stream.copyTo(it) } }
            file
        } catch (e: Exception) {
            Timber.e("Failed to decrypt file: %s", e.toString())
            file.delete()
            null
        }
    }

    /**
     * Stores a downloaded attachment. The download is the sender's encrypted file, so it is kept
     * as it arrives, named by a random UUID and the extension of its display name. Returns the path,
     * or null when it could not be written.
     */
    fun storeDownloadedAttachment(input: InputStream, attachment: Attachment): String? {
        val file = File(context.filesDir, UUID.randomUUID().toString() + extensionOf(attachment))
        return try {
            FileOutputStream(file).use { input.copyTo(it) }
            file.absolutePath
        } catch (e: Exception) {
            Timber.e(e, "Failed to store downloaded attachment %s", attachment.id)
            file.delete()
            null
        }
    }

    /** A small preview (longest side about [THUMBNAIL_SIZE] px) of an image, video or PDF attachment. */
    fun getThumbnail(attachment: Attachment?): Bitmap? = preview(attachment, THUMBNAIL_SIZE)

    /** A preview large enough to fill a message bubble (longest side about [HIGH_RES_SIZE] px). */
    fun getHighResThumbnail(attachment: Attachment?): Bitmap? = preview(attachment, HIGH_RES_SIZE)

    private fun preview(attachment: Attachment?, size: Int): Bitmap? {
        if (attachment?.local_path == null) return null
        val mime = attachment.mime
        if (!isDecodableImage(attachment) && !isVideoMime(mime) && !isPdfMime(mime)) return null
        val file = decryptAttachmentToTemp(attachment, "") ?: return null
        return try {
            when {
                isVideoMime(mime) -> videoFrame(file)?.let { scaleDown(it, size) }
                isPdfMime(mime) -> pdfPreviewProvider.renderFirstPage(file, size)
                else -> decodeSampled(file, size)
            }
        } catch (e: Exception) {
            Timber.e("Failed to make a preview: %s", e.toString())
            null
        } finally {
            file.delete()
        }
    }

    private fun videoFrame(file: File): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            retriever.frameAtTime
        } finally {
            retriever.release()
        }
    }

    private fun decodeSampled(file: File, size: Int): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        var sampleSize = 1
        while (maxOf(options.outWidth, options.outHeight) / (sampleSize * 2) >= size) sampleSize *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }

    private fun scaleDown(bitmap: Bitmap, size: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= size) return bitmap
        return Bitmap.createScaledBitmap(bitmap, bitmap.width * size / longest, bitmap.height * size / longest, true)
    }

    /** The playing time of an audio or video attachment as "m:ss", "0:00" when it cannot be read. */
    fun getDurationText(attachment: Attachment?): String {
        val file = decryptAttachmentToTemp(attachment, extensionOf(attachment)) ?: return "0:00"
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            val seconds = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000
            String.format("%d:%02d", seconds / 60, seconds % 60)
        } catch (e: Exception) {
            "0:00"
        } finally {
            retriever.release()
            file.delete()
        }
    }

    /** Opens a decrypted copy of the attachment in an app the user picks. */
    fun openAttachment(context: Context, attachment: Attachment?) {
        val file = decryptAttachmentToTemp(attachment, extensionOf(attachment)) ?: return
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(getFileUri(file), attachment?.mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(Intent.createChooser(intent, null))
        } catch (e: ActivityNotFoundException) {
            Timber.w("No app to open %s", attachment?.mime)
        }
    }

    /**
     * Deletes an app-owned file: a file uri, or a content uri of the app's own FileProvider. Uris of
     * other apps are left alone.
     */
    fun deleteFile(uri: Uri): Boolean = when (uri.scheme) {
        ContentResolver.SCHEME_FILE -> uri.path?.let { deleteFile(File(it)) } ?: false
        ContentResolver.SCHEME_CONTENT ->
            uri.authority == FILE_PROVIDER_AUTHORITY && context.contentResolver.delete(uri, null, null) > 0
        else -> false
    }

    /**
     * Sends the file at [uri] to [jid] (a contact or a group) as an attachment message: the file is
     * encrypted into app storage under a new key and handed to the message sender, which uploads
     * it, with [body] as its caption. A file above 100 MB, or one whose type cannot be told, is not
     * sent. [onProgress] gets 100 once the message is handed over.
     */
    fun sendFile(uri: Uri, jid: String, onProgress: (Int) -> Unit, body: String = ""): LiveData<SendResult> {
        val result = MutableLiveData<SendResult>()
        val mimeType = getMimeType(uri)
        val tooLarge = mimeType != null && getFileSize(uri) > MAX_SEND_SIZE
        val bytes = if (mimeType == null || tooLarge) null else AttachmentUtils.bytesFromUri(uri)
        if (mimeType == null || (bytes == null && !tooLarge)) {
            result.value = SendResult.FAILED
        } else if (bytes == null || bytes.size > MAX_SEND_SIZE) {
            result.value = SendResult.TOO_LARGE
        } else {
            val key = AttachmentUtils.generateKey()
            val fileName = AttachmentUtils.getFileName(uri)?.replace("temp999007111", "")
            val suffix = if (fileName != null && fileName.contains(".")) fileName.substring(fileName.indexOf("."))
                else UUID.randomUUID().toString()
            val localPath = encryptStream(ByteArrayInputStream(bytes), suffix, key)
            if (localPath == null) {
                result.value = SendResult.FAILED
                return result
            }
            // 3ga recordings are sent as audio/3gpp.
            val mime = if (mimeType.contains("3ga")) "audio/3gpp" else mimeType
            val content = BroadcastEvents.MessageContent.MessageContentBuilder()
            content.setRecipient(jid)
            content.body = body
            content.fileUri = uri
            content.filePath = localPath
            content.fileName = fileName
            content.mimeType = mime
            content.attachment = AttachmentEx(jid, key, null, mime, 0L, null, fileName)
            EventBus.getDefault().post(content.build())
            onProgress(100)
            result.value = SendResult.SUCCESS
        }
        return result
    }

    /** Removes the decrypted copies and camera captures of the temporary folder. */
    fun deleteTemporaryFiles() {
        tempDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** Empties the app's cache directory, decrypted copies included. */
    fun clearCache() {
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** Deletes the stored attachment files and the temporary copies. */
    fun clearInternalStorage(context: Context) {
        context.filesDir.listFiles()?.filter { isRegularUserFile(it) }?.forEach { deleteFile(it) }
        deleteTemporaryFiles()
    }

    /** Deletes everything in the files directory once, then records that it was done. */
    fun wipeInternalStorage(context: Context) {
        context.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        deleteTemporaryFiles()
        preferenceService.putBoolean("internal_storage_cleaned", true)
    }

    private fun extensionOf(attachment: Attachment?): String {
        val name = attachment?.display_name ?: return ""
        return if (name.contains('.')) name.substring(name.lastIndexOf('.')) else ""
    }

    private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"), IvParameterSpec(iv))
        }

    companion object {
        const val FILE_PROVIDER_AUTHORITY = "fenvotor.com.saltim.fileprovider"
        const val TEMP_DIR = "temp"
        const val AVATAR_SIZE = 640
        const val THUMBNAIL_SIZE = 200
        const val HIGH_RES_SIZE = 1024

        /** The largest file sent as an attachment, 100 MB as the share screen allows. */
        const val MAX_SEND_SIZE = 100000000
        private const val IV_LENGTH = 16
        private val UNDECODABLE_IMAGES = setOf("image/svg+xml", "image/x-photoshop", "image/tiff")

        /** A file of the files directory that the user put there (an attachment), not a folder or hidden file. */
        @JvmStatic
        fun isRegularUserFile(file: File) = file.isFile && !file.isHidden

        @JvmStatic
        fun deleteFile(file: File): Boolean {
            val deleted = !file.exists() || file.delete()
            if (!deleted) Timber.w("Failed to delete %s", file.name)
            return deleted
        }

        /**
         * Uploads the (encrypted) file with an HTTP PUT to the upload slot's [putUrl]; true when the
         * server accepted it.
         */
        @JvmStatic
        fun uploadFile(packetId: String?, file: File, fileSize: Long, mimeType: String?, putUrl: String): Boolean {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.MINUTES)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(putUrl)
                .put(file.asRequestBody(mimeType?.toMediaTypeOrNull()))
                .build()
            return try {
                client.newCall(request).execute().use { response ->
                    Timber.i("[MSG-TRACK][%s] upload of %d bytes: HTTP %d", packetId, fileSize, response.code)
                    response.isSuccessful
                }
            } catch (e: Exception) {
                Timber.e("[MSG-TRACK][%s] upload failed: %s", packetId, e.toString())
                false
            }
        }
    }
}
