/*
 * Uploads the file behind a content URI as the profile picture: its bytes are read through the
 * context's content resolver, Base64-encoded into the request image, and a response carrying data
 * goes to handleAvatarUpload. UploadAvatarUriJob wraps this as a suspend block a view model scope
 * can launch.
 */
package app.profile.avatar

import android.net.Uri
import android.util.Base64
import app.avatars.data.uploadAvatar
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.avatars.network.model.UploadAvatarResponse
import com.fenvotor.saltim.ui.profile.viewmodel.ProfileFragmentViewModel
import conversation.StreamUtils
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope

suspend fun ProfileFragmentViewModel.uploadAvatarUriJob(uri: Uri) {
    // openInputStream may return null, and that case skips the network call.
    val inputStream: InputStream? = avatarService!!.context.contentResolver.openInputStream(uri)

    val result: ApiResult<UploadAvatarResponse> =
        if (inputStream != null) {
            // use closes the stream once the bytes are read, even if reading throws.
            val encoded = Base64.encodeToString(inputStream.use { with(StreamUtils) { it.readBytes() } }, Base64.DEFAULT)
            avatarService.remoteDataSource.let { it.getResult { it.uploadAvatar(body = UploadAvatarRequestBody(image = encoded)) } }
        } else {
            // Built locally with status "error" in place of a server response.
            ApiResult.error("Failed", UploadAvatarResponse(status = "error", reason = null, url = null))
        }

    ProfileFragmentViewModel.handleAvatarUpload(this, result.data ?: return)
}

/** The profile picture upload of a cropped file, as the block a view model scope launches. */
class UploadAvatarUriJob(private val viewModel: ProfileFragmentViewModel, private val uri: Uri) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.uploadAvatarUriJob(uri)
}
