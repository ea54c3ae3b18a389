/*
 * Wraps a suspending Retrofit call so that its outcome comes back as an ApiResult instead of a
 * thrown exception. A successful status with a body becomes a success with the raw headers. Every
 * other outcome is logged and turned into an error result, except cancellation.
 */
package com.fenvotor.saltim.api.datasource

import com.fenvotor.saltim.api.model.ApiResult
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Response
import timber.log.Timber

/**
 * Abstracted Source data source class with error handling
 */
abstract class BaseDataSource {

    suspend fun <T> getResult(call: suspend () -> Response<T>): ApiResult<T> {
        try {
            val response: Response<T> = call()

            // Any 200-299 status counts as success, so a 204 with no body still falls through to
            // the error branch below.
            return if (response.raw().isSuccessful) {
                val body = response.body()
                if (body != null) {
                    ApiResult.success(body, response.raw().headers)
                } else {
                    error("${response.raw().code} ${response.raw().message}")
                }
            } else {
                error("${response.raw().code} ${response.raw().message}")
            }
        } catch (e: Exception) {
            // Rethrown so that a cancelled coroutine stops instead of being reported as a network
            // failure.
            if (e is CancellationException) throw e
            return error(e.message ?: e.toString())
        }
    }

    private fun <T> error(message: String): ApiResult<T> {
        Timber.e(message)
        return ApiResult.error("Network call has failed for the following reason: $message")
    }

}
