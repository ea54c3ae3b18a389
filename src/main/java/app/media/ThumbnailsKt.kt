/*
 * Extension functions on Attachment: an upload check that needs both a url and a key, and two ways
 * to get a Bitmap. One decodes stored thumbnail bytes; the other reads the video at local_path,
 * sized by the two constants on API 29 and up.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import com.fenvotor.saltim.db.Attachment
import java.io.File
import java.io.IOException
import timber.log.Timber

const val VIDEO_THUMBNAIL_WIDTH = 512
const val VIDEO_THUMBNAIL_HEIGHT = 384

fun Attachment.hasBeenUploaded(): Boolean =
    !url.isNullOrEmpty() && !key.isNullOrEmpty()

@Throws(IOException::class)
fun Attachment.thumbnailForVideo(): Bitmap? {
    Timber.i( "Attempting to create thumbnail from: $local_path" )

    // API 29 and up asks for a 512 by 384 target and throws IOException on failure; older releases
    // use the MINI_KIND path overload, which returns null instead.
    return if (android.os.Build.VERSION.SDK_INT >= 29) {
        ThumbnailUtils.createVideoThumbnail(
            File(local_path),
            Size(
                VIDEO_THUMBNAIL_WIDTH,
                VIDEO_THUMBNAIL_HEIGHT
            ),
            null
        )
    } else {
        ThumbnailUtils.createVideoThumbnail(local_path, MediaStore.Images.Thumbnails.MINI_KIND)
    }
}

fun Attachment.thumbnailFromThumbnailData(): Bitmap? {
    if ( thumbnail_data == null ) return null

    // decodeByteArray returns null when the bytes are not a decodable image.
    return BitmapFactory.decodeByteArray( thumbnail_data,  0,  thumbnail_data!!.size)
}
