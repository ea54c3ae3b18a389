package endpoints

import app.lastactive.LastActiveResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * When a contact was last active, relative to the portal's IM base address, in the form of the
 * other per-device queries (<deviceId>/roster_get, <deviceId>/olm_otk_get?jid=).
 */
interface LastActiveApi {

    @GET("{deviceId}/last_active_get")
    suspend fun getLastActive(@Path("deviceId") deviceId: String, @Query("jid") jid: String): Response<LastActiveResponse>
}
