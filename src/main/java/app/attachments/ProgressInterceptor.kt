/*
 * Network interceptor that lets the request proceed, then rebuilds the response with its body
 * wrapped in a ProgressResponseBody.
 */
package app.attachments

import com.fenvotor.saltim.attachments.ProgressResponseBody
import okhttp3.Interceptor
import okhttp3.Response

class ProgressInterceptor(private val downloadTask: DownloadAttachmentTask) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())

        // Throws NullPointerException if the task's message, its correlation_id or the body is
        // null.
        return originalResponse.newBuilder()
                .body(ProgressResponseBody(downloadTask.message!!.correlation_id!!,
                        originalResponse.body!!))
                .build()
    }
}
