package endpoints

import app.settings.PutAppSettingsBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

/** The user's app settings on the portal, kept per device. */
interface AppSettingsApi {

    /**
     * [url] is the full <portal>/api3/im/<deviceId>/app_settings address; [updatedAt] is the time
     * of the local change the body carries.
     */
    @PUT
    suspend fun putAppSettings(
        @Url url: String,
        @Query("updated_at") updatedAt: String,
        @Body body: PutAppSettingsBody
    ): Response<ResponseBody>
}
