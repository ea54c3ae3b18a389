/*
 * Wraps the outcome of an API call as a status plus an optional payload, error message and
 * response headers, with one companion factory per status.
 */
package com.fenvotor.saltim.api.model

import okhttp3.Headers

data class ApiResult<out T>(val status: Status, val data: T?, val message: String?, val headers: Headers?) {
    enum class Status {
        SUCCESS,
        ERROR,
        LOADING
    }

    companion object {
        /**
         * Only success carries headers; error and loading always pass null for them.
         */
        fun <T> success(data: T, headers: Headers?): ApiResult<T>{
            return ApiResult(Status.SUCCESS, data, null, headers)
        }

        fun <T> error(message: String, data: T? = null): ApiResult<T> {
            return ApiResult(Status.ERROR, data, message, null)
        }

        fun <T> loading(data: T? = null): ApiResult<T> {
            return ApiResult(Status.LOADING, data, null, null)
        }
    }
}
