/*
 * Signs each outgoing OkHttp request by building a Hawk Authorization header from its method and
 * full URL via ApiUtils, then forwarding a copy that carries the header.
 */
package com.fenvotor.saltim.api.interceptors

import com.fenvotor.saltim.api.ApiUtils
import okhttp3.Interceptor
import okhttp3.Response

class AddHawkInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestUrl = request.url
        val hawkHeader = ApiUtils.createHawkHeader(request.method, requestUrl.toString())
        return chain.proceed(chain.request().newBuilder().addHeader("Authorization", hawkHeader).build())
    }
}
