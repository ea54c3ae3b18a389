/*
 * Wraps an OkHttp ResponseBody so that reading it reports progress under corrMsgID; type and
 * length come from the wrapped body, and the bytes pass through a ProgressSource.
 */
package com.fenvotor.saltim.attachments

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.Source
import okio.buffer

class ProgressResponseBody(var corrMsgID: String,
                           var responseBody: ResponseBody) : ResponseBody() {

    private var bufferedSource: BufferedSource? = null

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun source(): BufferedSource {
        // Built once and cached, so repeated source() calls share one stream and one byte count.
        if (bufferedSource == null) {
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun source(source: Source): Source {

        return ProgressSource(source, this)
    }
}
