/*
 * Fetches the current device's avatar profile from the portal's IM API.
 */
package app.avatars.data

suspend fun AvatarRemoteDataSource.getAvatarUrl(): retrofit2.Response<String?> {
    return avatarApi.getAvatar("${AvatarRemoteDataSource.buildBaseUrl(this)}/${deviceService.deviceId}/profile")
}
