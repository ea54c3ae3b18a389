/*
 * Uploads the content behind a Uri as the current group's avatar. The bytes are read through the
 * content resolver and Base64-encoded unchanged, with no re-compression, then sent through the
 * remote data source. If the resolver returns no stream, a locally built error result is used
 * instead of a request. Any result data is then passed to onAvatarUploaded.
 */
package app.groupavatar

import app.avatars.data.uploadGroupAvatar
import android.net.Uri
import android.util.Base64
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.avatars.network.model.UploadGroupAvatarResponse
import com.fenvotor.saltim.ui.editgroupinfo.viewmodel.EditGroupActivityViewModel
import java.io.InputStream

internal suspend fun EditGroupActivityViewModel.uploadGroupAvatarUriCoroutine(uri: Uri) {
    group.value?.let { currentGroup ->
        currentGroup.jid?.let { jid ->
            val stream: InputStream? = attachmentHelper.context.contentResolver.openInputStream(uri)
            // use closes the stream after it is read, so below it is only checked for null and
            // never read again.
            val b64Image: String? = stream?.use {
                Base64.encodeToString(it.readBytes(), Base64.DEFAULT)
            }

            val apiResult: ApiResult<UploadGroupAvatarResponse> = stream?.let {
                val body = UploadAvatarRequestBody(b64Image)
                val dataSource = attachmentHelper.remoteDataSource
                dataSource.getResult {
                    dataSource.uploadGroupAvatar(jid, body)
                }
            } ?: ApiResult.error(
                    "Failed",
                    UploadGroupAvatarResponse("error", null)
            )

            apiResult.data?.let { it ->
                onAvatarUploaded(it)
            }
        }
    }
}
