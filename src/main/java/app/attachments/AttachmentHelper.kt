package app.attachments

import android.content.Context
import app.avatars.data.AvatarRemoteDataSource
import app.device.PreferenceService
import app.events.RefreshAccountInfoEvent
import org.greenrobot.eventbus.EventBus

/**
 * What the profile and group screens need to change an avatar: a context to open picked images,
 * the avatar endpoints, and the preferences the own avatar URL is kept in.
 */
class AttachmentHelper(
    val context: Context,
    val remoteDataSource: AvatarRemoteDataSource,
    val preferenceService: PreferenceService,
) {
    /**
     * Called once the stored avatar URL is cleared: every avatar view of the own account reloads
     * and falls back to the initials.
     */
    fun clearAvatar() {
        EventBus.getDefault().post(RefreshAccountInfoEvent())
    }
}
