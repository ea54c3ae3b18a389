/*
 * Clears the avatar: each invocation launches a DeleteAvatarJob for the fragment's profile view
 * model on that model's scope, using Dispatchers.IO.
 */
package app.gallery

import androidx.lifecycle.viewModelScope
import app.profile.avatar.DeleteAvatarJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResetAvatarAction(
    val fragment: ProfileSettingsFragment
) : () -> Unit {

    override fun invoke() {
        fragment.profileViewModel.viewModelScope.launch(
            Dispatchers.IO,
            block = DeleteAvatarJob(fragment.profileViewModel)
        )
    }
}
