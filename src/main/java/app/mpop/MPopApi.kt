/*
 * Declares Retrofit suspend calls for the mpop endpoints. Each call takes a complete URL through
 * @Url, so the caller builds the address, and returns the raw Response so its status can be
 * checked.
 */
package app.mpop

import com.fenvotor.saltim.data.model.mpop.MPopInfoResponse
import com.fenvotor.saltim.data.model.mpop.MPopInviteResponse
import com.fenvotor.saltim.data.model.mpop.MpopGenericStatusResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface MPopApi {

    @GET
    suspend fun getInfo(@Url url: String): Response<MPopInfoResponse>

    @POST
    suspend fun invite(@Url url: String): Response<MPopInviteResponse>

    @POST
    suspend fun deactivate(@Url url: String): Response<MpopGenericStatusResponse>
}
