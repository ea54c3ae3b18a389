package app.network

import com.fenvotor.saltim.api.model.ApiResult as Resource
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Response
import timber.log.Timber

abstract class BaseDataSource2 {

    /**
     * Never throws on exceptions from the call, except cancellation; success needs a 2xx status and a non-null body. A
     * 2xx with a null body becomes an error carrying the status code.
     */
    suspend fun <T> getResult(call: suspend () -> Response<T>): Resource<T> {

        try {
            val response = call.invoke()
            val rawResponse = response.raw()

            if(rawResponse.isSuccessful) {
                val responseBody = response.body()
                Timber.i("ResponseBody->" + responseBody)

                responseBody?.let {
                    return Resource(Resource.Status.SUCCESS, it, null, rawResponse.headers)
                }
            }

            return errorResult("${rawResponse.code} ${rawResponse.message}")

        }catch (e: CancellationException) {
            throw e
        }catch (e: Exception) {
            // Falls back to toString() when the exception has no message.
            return errorResult(e.message ?: e.toString())
        }
    }

    fun <T> errorResult(message: String): Resource<T> {
        Timber.e(message)
        return Resource(Resource.Status.ERROR, null, "Network call has failed for the following reason: $message", null)
    }
}
