/*
 * Retrofit endpoint that fetches one-time key data from a caller-supplied absolute URL and parses
 * it into OlmPreKeyGet.
 */
package com.fenvotor.saltim.api.network

import com.fenvotor.saltim.olm.model.OlmPreKeyGet
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface OlmApi {

    @GET
    suspend fun getOtk(@Url url: String): Response<OlmPreKeyGet>
}
