package endpoints

import app.lastactive.LastActiveResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * When a contact was last active. [url] is the full <portal>/api3/im/<deviceId>/last_active_get
 * address, built per call as the other portal APIs do (the portal host is known only after sign-in).
 */
interface LastActiveApi {

    @GET
    suspend fun getLastActive(@Url url: String, @Query("jid") jid: String): Response<LastActiveResponse>
}
