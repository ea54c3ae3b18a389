/*
 * Uploads a bitmap as the profile picture: it is compressed to JPEG at quality 100 in memory,
 * Base64-encoded into the request image, and a response carrying data is handed to
 * handleAvatarUpload. UploadAvatarBitmapJob wraps this as a suspend block a view model scope can
 * launch.
 */
package app.profile.avatar

import android.graphics.Bitmap
import android.util.Base64
import app.avatars.data.uploadAvatar
import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.ui.profile.viewmodel.ProfileFragmentViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope

suspend fun ProfileFragmentViewModel.uploadAvatarBitmapJob(bitmap: Bitmap) {
    val stream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
    val byteArray = stream.toByteArray()
    val result =
        avatarService!!.remoteDataSource.let { it.getResult { it.uploadAvatar(body = UploadAvatarRequestBody(image = Base64.encodeToString(byteArray, Base64.DEFAULT))) } }
    // A result without data ends the job with nothing handled.
    ProfileFragmentViewModel.handleAvatarUpload(this, result.data ?: return)
}

/** The profile picture upload of a resized bitmap, as the block a view model scope launches. */
class UploadAvatarBitmapJob(private val viewModel: ProfileFragmentViewModel, private val bitmap: Bitmap) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.uploadAvatarBitmapJob(bitmap)
}
