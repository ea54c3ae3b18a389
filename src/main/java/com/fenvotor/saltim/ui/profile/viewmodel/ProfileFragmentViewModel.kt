/*
 * Holds the profile screen's services and a static helper that applies the result of an avatar
 * upload. The helper stores the returned image URL in preferences and posts a
 * RefreshAccountInfoEvent so subscribers reload account info.
 */
package com.fenvotor.saltim.ui.profile.viewmodel

import androidx.lifecycle.ViewModel
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.avatars.network.model.UploadAvatarResponse
import app.events.RefreshAccountInfoEvent
import app.files.FileService
import app.attachments.AttachmentHelper
import app.device.PreferenceService
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class ProfileFragmentViewModel(
    val fileService: FileService,
    val avatarService: AttachmentHelper?,
    val preferenceService: PreferenceService
) : ViewModel() {

    companion object {
        @JvmStatic
        fun handleAvatarUpload(viewModel: ProfileFragmentViewModel, response: UploadAvatarResponse) {
            // An error status only logs the reason, so the stored avatar URL and the account info
            // stay as they were.
            if (response.status == "error") {
                Timber.e("Failed to upload new avatar image: " + response.reason)
                return
            }

            val imageURL: String? = response.image
            // A response that is not an error but has no image URL changes nothing and posts no
            // event.
            if (imageURL != null) {
                Timber.i("Uploaded new avatar image: $imageURL")
                Timber.i("Setting avatar url to: $imageURL")
                PrefsHelper.putString2("my_avatar", imageURL)
                EventBus.getDefault().post(RefreshAccountInfoEvent())
            }
        }
    }

}
