package endpoints

import com.fenvotor.saltim.avatars.network.model.UploadAvatarRequestBody
import com.fenvotor.saltim.avatars.network.model.UploadAvatarResponse
import com.fenvotor.saltim.avatars.network.model.UploadGroupAvatarResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Profile and group pictures on the portal. Every call takes its full address: the data source
 * builds <portal>/api3/im/<deviceId>/profile and .../groups/<groupId>/picture.
 */
interface AvatarApi {

    @GET
    suspend fun getAvatar(@Url url: String): Response<String?>

    /** A body without an image removes the picture. */
    @POST
    suspend fun uploadAvatar(@Url url: String, @Body body: UploadAvatarRequestBody): Response<UploadAvatarResponse>

    @POST
    suspend fun uploadGroupAvatar(@Url url: String, @Body body: UploadAvatarRequestBody): Response<UploadGroupAvatarResponse>
}
