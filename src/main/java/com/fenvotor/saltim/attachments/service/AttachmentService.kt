/*
 * Helpers for preparing attachments: rotating a bitmap, Base64-encoding bytes, mapping between
 * MIME types and extensions, and reading an image's stored orientation from MediaStore. The
 * methods share no state and need no call order. The resolver lookups go through the application
 * instance.
 */
package com.fenvotor.saltim.attachments.service

import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import com.fenvotor.saltim.SaltIMApplication

class AttachmentService {

    private val tempFileString = "temp999007111"

    fun rotateImage(source: Bitmap?, angle: Int): Bitmap? {
        var bitmap :Bitmap? = source

        if(bitmap != null) {
            val matrix = Matrix()
            matrix.postRotate(angle.toFloat())
            // A null source comes back as null; with filter true the rotated pixels are smoothed.
            bitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                matrix, true
            )
        }
        return bitmap
    }

    fun bytesToBase64(bytes: ByteArray?): String? {
        // Both null and empty input yield null, never an empty string; NO_WRAP keeps the output on
        // one line.
        return when (bytes == null || bytes.isEmpty()) {
            true -> null
            false -> Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }

    //Find the MimeType from the Uri
    fun getMimeTypeFromUri(uri: Uri): String? {

        return when (val mime = SaltIMApplication.getInstance().contentResolver.getType(uri)) {
            null -> {
                // Reached only when the resolver knows no type; the extension comes from the URI
                // text, e.g. .../clip.mp4 gives mp4 and so video/mp4.
                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                var resultForAnother: String? = if (fileExtension != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension) else null

                if (fileExtension != null && fileExtension.isNotEmpty()) {
                    // need to manually determine 3gp audio file mime-type
                    if (fileExtension.endsWith("3ga")) {
                        // This overrides whatever the system table returned for that extension.
                        resultForAnother = "audio/3gpp"
                    }
                }
                resultForAnother
            }
            else -> {
                mime
            }
        }
    }

    fun getExtensionFromMimeType(mime: String): String? {
        // The argument may be the literal 3ga, a full MIME type or a bare subtype.
        if (mime == "3ga") {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType("audio/3gpp")
        } else {
            // Prefixes are tried in order. The empty one matches a full type such as audio/mpeg.
            // For a bare subtype, "png" fails as is, then "image/png" gives png.
            val listMimeType = listOf("", "image/", "video/", "audio/", "application/")

            for (aList in listMimeType) {
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType("${aList}${mime}")
                if (extension != null) {
                    return extension
                }
            }
        }
        return null
    }

    //Get the orientation of the image
    fun getOrientation(selectedImage: Uri): Int {

        var result = 0
        val column = arrayOf(MediaStore.Images.Media.ORIENTATION)
        val cursor: Cursor? = SaltIMApplication.getInstance().applicationContext.contentResolver.query(selectedImage, column, null, null, null)
        if (cursor != null) {
            try {
                val columnIndex = cursor.getColumnIndex(column[0])
                if (cursor.moveToFirst()) {
                    // A missing row or a null value gives 0, the same as an unrotated image; the
                    // stored value is in degrees, ready for rotateImage.
                    result = if (!cursor.isNull(columnIndex)) cursor.getInt(columnIndex) else 0
                }
            } finally {
                // Closing in finally releases the cursor even if reading the column throws.
                cursor.close()
            }
        }
        return result
    }
}
