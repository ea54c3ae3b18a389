/*
 * Uploads a bitmap as the current group's avatar. The bitmap is compressed to JPEG in memory and
 * Base64-encoded, then sent through the remote data source in an upload body, and any returned
 * data goes to onAvatarUploaded.
 */
package app.groupavatar

import app.avatars.data.uploadGroupAvatar
import android.graphics.Bitmap
import android.util.Base64
import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.ui.editgroupinfo.viewmodel.EditGroupActivityViewModel
import java.io.ByteArrayOutputStream

internal suspend fun EditGroupActivityViewModel.uploadGroupAvatarBitmapCoroutine(bmp: Bitmap) {
    group.value?.let { currentGroup ->
        currentGroup.jid?.let { jid ->
            val stream = ByteArrayOutputStream()
            // Quality 100 keeps the most detail but gives the largest payload, and the whole image
            // sits in memory before encoding.
            bmp.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    stream
            )

            // Base64.DEFAULT pads the output and breaks it into lines, so the body string contains
            // newlines.
            val b64Image: String = Base64.encodeToString(
                    stream.toByteArray(),
                    Base64.DEFAULT
            )

            val body = UploadAvatarRequestBody(b64Image)
            val dataSource = attachmentHelper.remoteDataSource
            val avatarResponse = dataSource.getResult {
                dataSource.uploadGroupAvatar(jid, body)
            }

            avatarResponse.data?.let { it ->
                onAvatarUploaded(it)
            }
        }
    }
}
