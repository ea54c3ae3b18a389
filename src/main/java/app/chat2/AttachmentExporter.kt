/*
 * Copies a decrypted attachment into shared storage and returns a URI for the copy. On Android Q
 * and later it inserts a pending MediaStore image or video row, streams FileService's decrypted
 * temp file into it through copyStream, then clears the pending flag; FILE attachments are
 * rejected on that path. On older versions it writes into a folder named after the app under
 * external storage and returns a FileProvider URI. The companion's copyStream and buildDisplayName
 * are shared by both paths.
 */
package app.chat2

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.files.FileService
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.Attachment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import fenvotor.com.saltim.R
import timber.log.Timber

class AttachmentExporter(
    private val fileService: FileService
) {

    enum class AttachmentType {
        IMAGE,
        VIDEO,
        FILE
    }

    /**
     * Returns the MediaStore row URI on Q and later, otherwise a FileProvider URI for the written
     * file.
     */
    fun exportAttachment(context: Context, attachment: Attachment, type: AttachmentType): Uri {

        lateinit var outputUri: Uri

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val mediaContentResolver = context.contentResolver

            // FILE also maps to vid here, but that type throws below before any row is inserted.
            val filenameWithoutExtension = when (type) {
                AttachmentType.IMAGE -> "img"
                else -> "vid"
            }

            // The !! throws when the MIME type has no known extension, before anything is
            // inserted.
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(attachment.mime)!!
            // The name comes from the hash of the local path, so the same attachment gets the same
            // name; an image/png attachment whose path hashes to 123 becomes img_123.png.
            val filename = String.format("%s_%s.%s", filenameWithoutExtension, attachment.local_path.hashCode(), extension)

            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            values.put(MediaStore.MediaColumns.MIME_TYPE, attachment.mime)

            val collection: Uri
            when (type) {
                AttachmentType.IMAGE -> {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, String.format("%s/%s/", Environment.DIRECTORY_PICTURES, context.getString(R.string.app_name)))
                    // IS_PENDING 1 hides the item from other apps while it is written; it is set
                    // back to 0 once the copy is done.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                    collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                }
                AttachmentType.VIDEO -> {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, String.format("%s/%s/", Environment.DIRECTORY_MOVIES, context.getString(R.string.app_name)))
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                    collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                }
                else -> {
                    throw IllegalArgumentException("exportImageOrVideo can only be called for image and video attachments.")
                }
            }

            outputUri = mediaContentResolver.insert(collection, values)!!
            // Both streams are closed by use before the pending flag is cleared.
            context.contentResolver.openOutputStream(outputUri).use { stream ->

                val tempFile = fileService.decryptAttachmentToTemp(attachment, "")
                context.applicationContext.contentResolver.openInputStream(Uri.fromFile(tempFile)).use { inputStream ->

                    copyStream(type, inputStream, stream)
                }
            }

            // The ContentValues is cleared and reused so the update below changes only the pending
            // flag.
            values.clear()
            when (type) {
                AttachmentType.IMAGE -> {
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                AttachmentType.VIDEO -> {
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                else -> {
                }
            }
            context.contentResolver.update(outputUri, values, null, null)
        }
        else {
            val rootPath: String = Environment.getExternalStorageDirectory().toString()
            val myDir = File("$rootPath/${context.getString(R.string.app_name)}")
            if (!myDir.exists()) {
                myDir.mkdirs()
            }

            var outputFile: File
            when (type) {
                AttachmentType.IMAGE -> {
                    // An existing file with this name is kept and its URI returned without
                    // decrypting again.
                    outputFile = File(myDir.absolutePath +  "/img_" + attachment.local_path.hashCode()  + ".jpg")
                    if (!outputFile.exists()) {
                        var outputStream: FileOutputStream? = null
                        var inputStream: InputStream? = null
                        try {
                            inputStream = context.contentResolver.openInputStream(Uri.fromFile(fileService.decryptAttachmentToTemp(attachment, "")))
                            val bitmap = BitmapFactory.decodeStream(inputStream)

                            outputStream = FileOutputStream(outputFile)
                            // The image is re-encoded as JPEG at quality 100 whatever its source
                            // format; an IOException is only logged and the method goes on to
                            // build the URI.
                            bitmap.compress(
                                Bitmap.CompressFormat.JPEG, 100, outputStream
                            )
                        }
                        catch (ex: IOException) {
                            Timber.e(ex.toString());
                        }
                        finally {
                            outputStream?.close()
                            inputStream?.close()
                        }
                    }
                }
                AttachmentType.VIDEO -> {
                    // Video bytes are copied unchanged into an .mp4 file, again skipped when the
                    // file already exists.
                    val filename = "/vid_" + attachment.local_path.hashCode()  + ".mp4"
                    outputFile = File(myDir.absolutePath +  filename)
                    if (!outputFile.exists()) {
                        var outputStream: FileOutputStream? = null
                        var inputStream: InputStream? = null
                        try {
                            inputStream = context.contentResolver.openInputStream(Uri.fromFile(fileService.decryptAttachmentToTemp(attachment, "")))

                            outputStream = FileOutputStream(outputFile)
                            AttachmentUtils.copyInputStreamToFile(
                                inputStream,
                                outputStream
                            )
                        }
                        catch (ex: IOException) {
                            Timber.e(ex);
                        }
                        finally {
                            outputStream?.close()
                            inputStream?.close()
                        }
                    }
                }
                else -> {
                    val tempFile = fileService.decryptAttachmentToTemp(attachment, "")
                    // File(...).name keeps only the last segment of the display name, so
                    // a/b/report.pdf is written as report.pdf; unlike images and videos, an
                    // existing file is overwritten.
                    outputFile = File(myDir.absolutePath +  "/" + File(buildDisplayName(attachment)).name)
                    // Names that still resolve outside the folder are rejected, for example a
                    // display name of .., whose canonical path is the folder's parent.
                    if (!outputFile.canonicalPath.startsWith(myDir.canonicalPath + File.separator)) {
                        throw IllegalArgumentException("Attachment display name does not resolve to a file in the export directory.")
                    }
                    try {
                        FileInputStream(tempFile).use { input ->
                            FileOutputStream(outputFile).use { output ->
                                copyStream(type, input, output)
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            // The authority must match a FileProvider declared for the app, with the file inside a
            // path it exposes, or getUriForFile throws IllegalArgumentException.
            outputUri = FileProvider.getUriForFile(
                context,
                "fenvotor.com.saltim.fileprovider",
                outputFile
            )
        }

        return outputUri
    }

    companion object {
        /**
         * Copies ist into ost as the type needs; callers open and close both streams.
         */
        fun copyStream(type : AttachmentType, ist: InputStream?, ost: OutputStream?) {
            when (type) {
                AttachmentType.IMAGE -> {
                    // Images are decoded fully into memory and re-encoded as JPEG at quality 100;
                    // with a null output stream nothing is written.
                    val bitmap = BitmapFactory.decodeStream(ist)
                    if (ost != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ost)
                    }
                }
                AttachmentType.VIDEO -> {
                    AttachmentUtils.copyInputStreamToFile(ist!!, ost)
                }
                else -> {
                    // Other files are copied raw in 1024-byte chunks until read returns -1, then
                    // flushed.
                    val buf = ByteArray(1024)
                    var len: Int = ist!!.read(buf)
                    while (len != -1) {
                        ost!!.write(buf, 0, len)
                        len = ist.read(buf)
                    }
                    ost!!.flush()
                }
            }
        }

        /**
         * Appends the extension mapped from the MIME type unless the display name already ends
         * with exactly that extension.
         */
        fun buildDisplayName(attachment: Attachment): String {
            val fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(attachment.mime)
            val filenameExtension = attachment.display_name.substringAfterLast(".", "")
            // The comparison is case-sensitive: REPORT.PDF with application/pdf becomes
            // REPORT.PDF.pdf, report becomes report.pdf, and an unknown MIME type leaves the name
            // unchanged.
            if (fileExtension != null && fileExtension != filenameExtension) {
                return String.format("%s.%s", attachment.display_name, fileExtension)
            }

            return attachment.display_name
        }
    }
}
