/*
 * Clears the stored avatar by writing null under the "my_avatar" preference key, then having the
 * avatar service clear its avatar.
 */
package app.profile.avatar

import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.ui.profile.viewmodel.ProfileFragmentViewModel
import timber.log.Timber

suspend fun ProfileFragmentViewModel.handleDeleteResponseJob() {
    Timber.i("Setting avatar url to: null")
    PrefsHelper.putString2("my_avatar", null)
    avatarService!!.clearAvatar()
}
