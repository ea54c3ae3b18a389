/*
 * Uploads a new avatar for the current device, sending the body to the same device profile URL
 * that the fetch uses.
 */
package app.avatars.data

import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.avatars.network.model.UploadAvatarResponse

suspend fun AvatarRemoteDataSource.uploadAvatar(
    body: UploadAvatarRequestBody,
): retrofit2.Response<UploadAvatarResponse> {
    return avatarApi.uploadAvatar("${AvatarRemoteDataSource.buildBaseUrl(this)}/${deviceService.deviceId}/profile", body)
}
