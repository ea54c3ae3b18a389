/*
 * Removes the profile picture by sending an avatar upload request with a default body, then, when
 * the response carries data, starts the local clearing step on the IO dispatcher. DeleteAvatarJob
 * wraps this as a suspend block taking a CoroutineScope so a view model scope can launch it; the
 * scope argument goes unused.
 */
package app.profile.avatar

import androidx.lifecycle.viewModelScope
import app.avatars.data.uploadAvatar
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.avatars.network.model.UploadAvatarResponse
import com.fenvotor.saltim.ui.profile.viewmodel.ProfileFragmentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope

suspend fun deleteAvatarJob(viewModel: ProfileFragmentViewModel) {
    val result: ApiResult<UploadAvatarResponse> =
        viewModel.avatarService!!.remoteDataSource.let { it.getResult { it.uploadAvatar(body = UploadAvatarRequestBody()) } }
    // A result without data returns here, so the stored avatar is left as it was.
    val data = result.data ?: return
    Timber.e("Failed to upload new avatar image: ${data.reason}")
    viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.handleDeleteResponseJob() }
}

/** The profile picture removal, as the block a view model scope launches. */
class DeleteAvatarJob(private val viewModel: ProfileFragmentViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = deleteAvatarJob(viewModel)
}
