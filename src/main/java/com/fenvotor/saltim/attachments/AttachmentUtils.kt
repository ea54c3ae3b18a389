/*
 * Gathers stateless helpers for attachments: reading names, bytes and bitmaps from URIs through
 * the application's content resolver, sorting MIME types into image, video, audio and file,
 * picking reply icons and labels, formatting sizes, and building chooser and share intents. The
 * reply helpers test video, then image, then audio, so the first match wins. isFile is true only
 * when the other type checks all fail. The bitmap helpers decode twice, first for bounds only and
 * then with a power-of-two inSampleSize. They reopen the URI for the second pass because the first
 * pass consumes the stream.
 */
package com.fenvotor.saltim.attachments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Attachment

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.security.SecureRandom

import javax.crypto.KeyGenerator

import fenvotor.com.saltim.R

import timber.log.Timber

object AttachmentUtils {
    private val TAG = AttachmentUtils::class.java.simpleName
    const val MIME_TYPE_JPEG = "image/jpeg"
    const val MIME_TYPE_MP4 = "video/mp4"
    const val MIME_TYPE_PDF = "application/pdf"
    const val MIME_TYPE_THREE_GA_AUDIO = "audio/3gpp"
    const val MIME_TYPE_MPEG_AUDIO = "audio/"
    const val THREE_GA = "3ga"
    private const val FILTER = "[DL-ATTACHMENT]"

    private val isCascade: Boolean
        get() = false


    @JvmStatic
    fun getFileName(uri: Uri): String? {
        var fileName: String? = null
        // The uri must have a scheme, since a null scheme fails the !! check. For content URIs the
        // name comes from the display-name column of the first row.
        if (uri.scheme!! == "content") {
            SaltIMApplication.getInstance().contentResolver.query(uri, null, null, null, null)?.use {
                if (it.moveToFirst()) {
                    fileName = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        if (fileName == null) {
            fileName = uri.path
            val cut = fileName!!.lastIndexOf('/')
            if (cut != -1) {
                fileName = fileName!!.substring(cut + 1)
            }
        }
        return fileName
    }

    @DrawableRes
    @JvmStatic
    fun getReplyIcon(isSender: Boolean, mime: String?): Int {
        // Order matters: a video MIME never reaches the image branch. image/webp fails
        // isImage(String) and falls through to ic_reply_file.
        when {
            isVideo(mime) -> {
                return R.drawable.ic_reply_video
            }
            isImage(mime) -> {
                // Images get the outgoing icon for the sender and the incoming icon otherwise,
                // unless isCascade holds for a receiver.
                return if (isCascade && !isSender) {
                    R.drawable.ic_reply_camera_cascade
                } else if (isSender) R.drawable.ic_reply_camera_outgoing else R.drawable.ic_reply_camera_incoming
            }
            isAudio(mime) -> {
                // The light mic is used only for a sender when isCascade holds.
                return if (isSender && isCascade) {
                    R.drawable.ic_reply_mic_light
                } else R.drawable.ic_reply_mic
            }
            else -> return R.drawable.ic_reply_file
        }
    }

    @StringRes
    @JvmStatic
    fun getReplyDescription(mime: String?): Int {
        // Uses the same test order as getReplyIcon, so the label matches the icon chosen for the
        // same MIME.
        if (isVideo(mime)) {
            return R.string.video
        }

        if (isImage(mime)) {
            return R.string.image
        }

        if (isAudio(mime)) {
            return R.string.attachment_type_audio
        }

        return R.string.file
    }

    @Throws(IOException::class)
    @JvmStatic
    fun getThumbnail(uri: Uri): Bitmap? {
        // Opening the stream can throw IOException, and a null stream fails the !! check. The
        // first pass reads only the image dimensions.
        SaltIMApplication.getInstance().applicationContext.contentResolver.openInputStream(uri)!!.run {
            val bmpOptions = BitmapFactory.Options()
            bmpOptions.inJustDecodeBounds = true
            BitmapFactory.decodeStream(this, null, bmpOptions)
            close()

            // A stream that is not a decodable image leaves both bounds at -1, and the method
            // returns null.
            if (bmpOptions.outWidth != -1 && bmpOptions.outHeight != -1) {
                val originalSize = if (bmpOptions.outHeight > bmpOptions.outWidth) {
                    bmpOptions.outHeight
                } else {
                    bmpOptions.outWidth
                }

                // The longer side is scaled toward 200 px. For example, 1600x1200 gives ratio 8.0
                // and sample 8, so the result is 200x150. A longer side of 1000 gives 5.0, which
                // becomes sample 4 and a 250 px side.
                val ratio = if (originalSize > 200) (originalSize / 200f).toDouble() else 1.0

                // A fresh stream is needed because the bounds pass has already read and closed the
                // first one.
                return SaltIMApplication.getInstance().applicationContext.contentResolver.openInputStream(uri)!!.run {
                    val bmpOptions = BitmapFactory.Options()
                    bmpOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio)
                    BitmapFactory.decodeStream(this, null, bmpOptions).also {
                        close()
                    }
                }

            }
        }

        return null
    }

    @JvmStatic
    fun isImage(mime: String?): Boolean {
        // The substring test ignores case, but supportedImageType compares exactly. So IMAGE/JPEG
        // passes the first test and still returns false.
        return mime != null
                && mime.lowercase().contains("image/")
                && !unsupportedImageType(mime)
                && supportedImageType(mime)
    }

    /**
     * This check is broader than the String overload. Listed types pass at once, webp depends on
     * the platform and on animation, and other image/ types pass if the local file decodes. The
     * returns inside the lambdas leave the function directly.
     */
    @JvmStatic
    fun isImage(attachment: Attachment?): Boolean = attachment?.let{a->
        a.mime?.let {mime->
            if(mime.lowercase().contains("image/") && !unsupportedImageType(mime)) {
                if(supportedImageType(mime)) {
                    return true
                }else{
                    if(mime == "image/webp") {
                        // Below Android P, webp is accepted without decoding. From P on, only a
                        // webp that does not decode to an AnimatedImageDrawable counts.
                        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            true
                        } else
                            try {
                                // A null local_path throws here and is caught, so such a webp
                                // counts as not an image.
                                val imageSource = ImageDecoder.createSource(File(a.local_path!!))
                                val drawable = ImageDecoder.decodeDrawable(imageSource)
                                drawable is AnimatedImageDrawable == false
                            } catch (e: Exception) {
                                false
                            }
                    }else{
                        // For example, image/heic passes only if its local file yields real
                        // bounds. A null local_path gives false.
                        return try {
                            a.local_path?.let{
                                val bmOptions = BitmapFactory.Options()
                                bmOptions.inJustDecodeBounds = true
                                BitmapFactory.decodeFile(it, bmOptions)
                                bmOptions.outWidth != -1 && bmOptions.outHeight != -1
                            }?:false
                        }catch (ex: Exception) {
                            false
                        }
                    }
                }
            }
        }
        // Reached for a null mime, for a non-image type, or for a type on the unsupported list. A
        // null attachment gets false from the elvis below.
        return false
    } ?: false

    @JvmStatic
    fun isFile(mime: String?): Boolean {
        // For example, application/pdf is a file, and so is image/webp, because isImage(String)
        // rejects it.
        return !isImage(mime)
                && !isVideo(mime)
                && !isAudio(mime)
                && !isMpegAudio(mime)
    }

    @JvmStatic
    fun isMpegAudio(mime: String?): Boolean {
        return mime != null && mime.lowercase().contains(MIME_TYPE_MPEG_AUDIO)
    }

    @JvmStatic
    fun isAudio(mime: String?): Boolean {
        // Matches anywhere in the lowercased string, so audio/3gpp and AUDIO/MPEG both count.
        return mime != null && mime.lowercase().contains("audio/")
    }

    @JvmStatic
    fun isVideo(mime: String?): Boolean {
        return mime != null && mime.lowercase().contains("video/")
    }

    @JvmStatic
    fun isPDF(mime: String?): Boolean {
        return mime != null && mime.lowercase().contains(MIME_TYPE_PDF)
    }

    @JvmStatic
    fun getFileSizeDisplay(attachment: Attachment?): String {
        // Sizes use integer division by 1024. 1536 gives 1 KB. 5242880 gives 5120 KB, which
        // reaches the MB branch as 5.0MB, with the decimal sign from the default locale. A null
        // attachment or size gives an empty string.
        var displaySize = ""
        if (attachment != null && attachment.size != null) {
            val size = attachment.size!!.toLong()
            if (size >= 1024) {
                val kbs = size / 1024
                displaySize = (if (kbs < 1024) kbs.toString() + " KB"
                else String.format("%.1f", kbs / 1024.toDouble()) + "MB")
            } else {
                displaySize = "$size B"
            }
        }
        return displaySize
    }

    @JvmStatic
    fun supportedImageType(mime: String): Boolean {
        // The comparisons are exact and case-sensitive.
        return mime == "image/jpeg" || mime == "image/png" || mime == "image/gif" || mime == "image/x-ms-bmp" || mime == "image/x-adobe-dng" || mime == "image/x-canon-cr2"
    }

    @JvmStatic
    fun unsupportedImageType(mime: String): Boolean {
        // These types are rejected by both isImage overloads even though they start with image/.
        return mime == "image/x-photoshop" || mime == "image/svg+xml" || mime == "image/tiff"
    }

    @JvmStatic
    fun createChatbackupFile(context: Context, contactName: String?, isGroup: Boolean): File {
        // Only builds a File object in the app's private files directory; nothing is written here.
        // A null contactName appears as the text null in the name.
        val appName = context.getString(R.string.app_name)
        val fileName = if (!isGroup) {
            appName + " chat with " + contactName
        } else {
            appName + " group chat: " + contactName
        }
        val file = File(SaltIMApplication.getInstance().applicationContext.filesDir, "$fileName.csv")
        Timber.v("Backup stored at: %s", file.absolutePath)
        return file
    }

    @JvmStatic
    fun openImageChooser(activity: Activity, requestCode: Int) {
        // The picked content returns to the activity's onActivityResult under requestCode.
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_file)), requestCode)
    }

    @JvmStatic
    fun openFileChooser(activity: Activity, requestCode: Int) {
        val intent = Intent()
        intent.type = "*/*"
        intent.putExtra("CONTENT_TYPE", "*/*")
        intent.action = Intent.ACTION_GET_CONTENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_file)), requestCode)
    }

    @JvmStatic
    fun openFileChooserMultiAttachment(activity: Activity, requestCode: Int) {
        val intent = Intent()
        intent.type = "*/*"
        intent.putExtra("CONTENT_TYPE", "*/*")
        intent.action = Intent.ACTION_GET_CONTENT
        // Lets the picker return several items in one result.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_file)), requestCode)
    }

    @JvmStatic
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        // Encodes at JPEG quality 100. NO_WRAP keeps the Base64 text on one line.
        if (bitmap == null) {
            return null
        }
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        val bytes = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    @JvmStatic
    fun bytesToBase64(bytes: ByteArray?): String? {
        // An empty array returns null, the same as a null one.
        return if (bytes != null && bytes.isNotEmpty()) Base64.encodeToString(bytes, Base64.NO_WRAP) else null
    }

    @JvmStatic
    fun getInputStreamFromUri(uri: Uri): InputStream? {
        val contentResolver = SaltIMApplication.getInstance().contentResolver
        try {
            // Only a missing file is caught here. Any other failure from openInputStream
            // propagates to the caller.
            return contentResolver.openInputStream(uri)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun generateKey(): String {
        // The 256-bit key is 32 bytes, so Base64 without padding gives a 43-character string.
        val r = SecureRandom()
        val keyGen = KeyGenerator.getInstance("AES")
        keyGen.init(256, r)
        return Base64.encodeToString(keyGen.generateKey().encoded, Base64.NO_PADDING or Base64.NO_WRAP)
    }

    @JvmStatic
    fun bytesFromUri(uri: Uri): ByteArray? {
        try {
            // The return inside use leaves the function with the collected bytes. A null stream,
            // an IOException or running out of memory ends at the null return below.
            SaltIMApplication.getInstance().applicationContext.contentResolver.openInputStream(uri)?.use { stream -> stream.run {
                val byteBuffer = ByteArrayOutputStream()
                val bufferSize = 1024
                val buffer = ByteArray(bufferSize)
                var len: Int = 0
                var i = 0
                // Reading stops once roughly 100 MB have been read
                while ({ len = this.read(buffer); len }() != -1 && i <= 100000000) {
                    // The lambda in the loop condition stores read's count in len and also returns
                    // it, so -1 at end of stream stops the loop.
                    byteBuffer.write(buffer, 0, len)
                    i += len
                }
                close()
                return byteBuffer.toByteArray()
            } }
        } catch (e: IOException) {
            Timber.e(e)
        } catch (e: OutOfMemoryError) {
            Timber.e("File size was too large to handle")
        }
        return null
    }

    @JvmStatic
    fun decryptedBytesFromUri(uri: Uri): ByteArray? {
        var byteArray: ByteArray? = null
        try {
            // The master key is created in or loaded from the Android Keystore. The uri path is
            // used as a plain local file path, so the file must have been written by EncryptedFile
            // with this key and scheme.
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            val path = uri.path ?: return null
            val sampleFile = File(path)

            val encryptedFile = EncryptedFile.Builder(
                    sampleFile,
                    SaltIMApplication.getInstance().applicationContext,
                    masterKeyAlias,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()

            encryptedFile.openFileInput()?.use { stream -> stream.run {
                val byteBuffer = ByteArrayOutputStream()
                val bufferSize = 1024
                val buffer = ByteArray(bufferSize)
                var len: Int = 0
                var i = 0
                // Reading stops once roughly 100 MB have been read
                while ({ len = this.read(buffer); len }() != -1 && i <= 100000000) {
                    byteBuffer.write(buffer, 0, len)
                    i += len
                }
                close()
                byteArray = byteBuffer.toByteArray()
            } }

        } catch (e: IOException) {
            Timber.e(e)
        } catch (e: OutOfMemoryError) {
            Timber.e("File size was too large to handle")
        } catch (g: GeneralSecurityException) {
            g.printStackTrace()
        }
        // Stays null after any caught IO, memory or crypto error, or when the uri has no path.
        return byteArray
    }

    @JvmStatic
    fun copyInputStreamToFile(inputStream: InputStream, outputStream: OutputStream?) {
        try {
            val buf = ByteArray(1024)
            var len: Int = 0
            while (true) {
                len = inputStream.read(buf)
                if (len <= 0) break
                outputStream!!.write(buf, 0, len)
            }
        } catch (e: IOException) {
            Timber.e(e)
        }

    }

    @JvmStatic
    fun getEmailIntentWithAttachment(context: Context, fileURI: Uri?, contactName: String?): Intent {
        // Shares the stream with read permission granted to the receiver. NEW_TASK lets a context
        // outside an activity start the chooser.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/text"
        intent.putExtra(Intent.EXTRA_EMAIL, "")
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " chat: " + contactName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_STREAM, fileURI)
        return Intent.createChooser(intent, context.getString(R.string.export_send_via))
    }

    @JvmStatic
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int { // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun getPowerOfTwoForSampleRatio(ratio: Double): Int {
        // Truncates the ratio and keeps its highest set bit: 5.0 gives 4, 8.0 gives 8, and
        // anything below 1 gives 0, which is mapped to 1.
        val k = Integer.highestOneBit(ratio.toInt())
        return if (k == 0) 1 else k
    }

    @Throws(FileNotFoundException::class)
    @JvmStatic
    fun decodeSampledBitmapFromUri(uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        // The first pass fills only the bounds that calculateInSampleSize reads. The second open
        // is needed because that pass consumes the stream. A null stream or an undecodable image
        // returns null.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        SaltIMApplication.getInstance().applicationContext.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return SaltIMApplication.getInstance().applicationContext.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }
    }
}
