/*
 * Uploads a group picture through the avatar API, with the group nested under the current device's
 * id, as in .../im/<deviceId>/groups/<groupId>/picture.
 */
package app.avatars.data

import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.avatars.network.model.UploadGroupAvatarResponse

suspend fun AvatarRemoteDataSource.uploadGroupAvatar(
    groupId: String,
    body: UploadAvatarRequestBody,
): retrofit2.Response<UploadGroupAvatarResponse> {
    return avatarApi.uploadGroupAvatar("${AvatarRemoteDataSource.buildBaseUrl(this)}/${deviceService.deviceId}/groups/$groupId/picture", body)
}
