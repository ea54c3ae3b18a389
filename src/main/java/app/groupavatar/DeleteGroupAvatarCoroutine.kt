/*
 * Clears the current group's avatar by sending an upload request whose body holds no image through
 * the attachment helper's remote data source, then passes any returned data to onAvatarUploaded.
 * Nothing is sent when the group or its jid is null.
 */
package app.groupavatar

import app.avatars.data.uploadGroupAvatar
import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.ui.editgroupinfo.viewmodel.EditGroupActivityViewModel

internal suspend fun EditGroupActivityViewModel.deleteGroupAvatarCoroutine() {
    group.value?.let { currentGroup ->
        currentGroup.jid?.let { jid ->
            // The avatar request is sent without an image
            val body = UploadAvatarRequestBody()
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
