/*
 * Holds one shared OkHttpClient, built on the first getClient call with 60-second connect, read
 * and write timeouts and the User-Agent interceptor.
 */
package com.fenvotor.saltim.api.service

import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class ApiClientProvider {
    companion object {

        private lateinit var client: OkHttpClient

        private fun instantiateClient(): OkHttpClient {
            client = OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .addInterceptor(UserAgentInterceptor())
                .build()
            return client
        }

        fun getClient(): OkHttpClient {
            // The first caller builds the client and later callers reuse it, so services that
            // derive clients through newBuilder share its connection pool and interceptors.
            if (!this::client.isInitialized) {
                instantiateClient()
            }
            return client
        }

    }
}
