/*
 * Builds unsent OkHttp POST, GET and PUT requests through stateless companion functions. Each
 * request adds an Authorization header from the matching ApiUtils Hawk helper only when that
 * helper returns a non-empty string.
 */
package com.fenvotor.saltim.api

import androidx.compose.runtime.internal.StabilityInferred
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

@StabilityInferred(parameters = 0)
class SaltRequestBuilder {

    companion object {

        /**
         * An empty body is posted with no media type, and any other body is tagged
         * application/json. An empty pass selects the one-argument postHawkHeader, and any other
         * pass is handed to the two-argument form.
         */
        fun postRequest(url: String, jsonBody: String, pass: String = ""): Request {
            Timber.v("POST -> $url")

            val requestBuilder: Request.Builder = Request.Builder()
            requestBuilder.url(url)

            if (jsonBody.length == 0) {
                requestBuilder.post(jsonBody.toRequestBody(null))
            } else {
                requestBuilder.post(jsonBody.toRequestBody("application/json".toMediaType()))
            }

            val auth: String = if (pass.length == 0) {
                ApiUtils.postHawkHeader(url)
            } else {
                ApiUtils.postHawkHeader(url, pass)
            }

            if (auth.isNotEmpty()) {
                requestBuilder.addHeader("Authorization", auth)
            }

            return requestBuilder.build()
        }

        /**
         * Lets callers omit pass. It behaves the same as passing an empty string.
         */
        fun postRequest(url: String, jsonBody: String): Request {
            return postRequest(url, jsonBody, "")
        }

        /**
         * Only this overload logs the URL, so callers that go straight to the two-argument form
         * are not logged.
         */
        fun getRequest(url: String): Request {
            Timber.v("GET -> $url")
            return getRequest(url, ArrayList())
        }

        fun getRequest(
            url: String, headerNameValuePairs: List<Pair<String, String>>
        ): Request {
            val requestBuilder: Request.Builder = Request.Builder()
            requestBuilder.url(url)

            val auth: String = ApiUtils.getHawkHeader(url)
            if (auth.isNotEmpty()) {
                requestBuilder.addHeader("Authorization", auth)
            }

            // Extra headers come after Authorization and use addHeader, so a repeated name
            // produces two header values rather than replacing the first.
            if (headerNameValuePairs.isNotEmpty()) {
                for ((k, v) in headerNameValuePairs) {
                    requestBuilder.addHeader(k, v)
                }
            }

            return requestBuilder.build()
        }

        /**
         * The bytes are sent unchanged with a UTF-8 JSON media type, and unlike POST and GET
         * nothing is logged.
         */
        fun putRequest(url: String, binaryBody: ByteArray): Request {
            val requestBuilder: Request.Builder = Request.Builder()
            requestBuilder.url(url)

            requestBuilder.put(binaryBody.toRequestBody("application/json; charset=utf-8".toMediaType()))

            val auth: String = ApiUtils.putHawkHeader(url)
            if (auth.isNotEmpty()) {
                requestBuilder.addHeader("Authorization", auth)
            }

            return requestBuilder.build()
        }
    }
}
