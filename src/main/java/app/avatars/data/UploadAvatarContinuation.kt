package app.avatars.data

import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody

suspend fun AvatarRemoteDataSource.uploadAvatar(
    body: UploadAvatarRequestBody,
): retrofit2.Response<okhttp3.ResponseBody> {
    // Uses the same per-device <base>/<deviceId>/profile path that getAvatarUrl reads.
    return avatarApi.uploadAvatar("${AvatarRemoteDataSource.buildBaseUrl(this)}/${deviceService.deviceId}/profile", body)
}
