package com.fenvotor.saltim.attachments

import app.loop.j0_2
import kh.j_2
import kh.k0_2
import xg.d0_2
import xg.u_2

/**
 * Wraps a response body so reads report progress tagged with corrMsgID, with type and length taken
 * from the wrapped body.
 */
class ProgressResponseBody(var corrMsgID: String,
                           var responseBody: d0_2) : d0_2() {

    private var bufferedSource: j_2? = null

    override fun contentType(): u_2? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun source(): j_2 {
        // Built once and reused, so all reads share one ProgressSource and its running total.
        if (bufferedSource == null) {
            bufferedSource = j0_2.b(source(responseBody.source()))
        }
        return bufferedSource!!
    }

    private fun source(source: k0_2): k0_2 {

        return ProgressSource(source, this)
    }
}
