/*
 * Retrofit endpoint that fetches a device's roster and sends an If-None-Match ETag, so the server
 * may answer 304 Not Modified when the roster is unchanged.
 */
package com.fenvotor.saltim.api.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import roster.RosterBundle

interface RosterApi {

    @GET("{deviceId}/roster_get")
    suspend fun getRoster(@Path("deviceId") deviceId: String, @Header("If-None-Match") eTag: String): Response<RosterBundle>

}
