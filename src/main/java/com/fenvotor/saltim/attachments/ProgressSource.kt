package com.fenvotor.saltim.attachments

import kh.g_2
import kh.k0_2
import kh.q_2
import sh.c_2
import ya.MediaProgressEvent

class ProgressSource(delegate: k0_2, private var body: ProgressResponseBody) : q_2(delegate) {
    var totalBytesRead = 0L

    override fun read(sink: g_2, byteCount: Long): Long {
        val bytesRead = super.read(sink, byteCount)
        // read() returns the number of bytes read, or -1 if this source is exhausted.
        totalBytesRead += if (bytesRead != -1L) bytesRead else 0
        // Integer percentage of the content length, so 512 of 2048 bytes gives 25.
        val progress = (totalBytesRead * 100) / body.responseBody.contentLength()
        // Posted on every read, including the final one that returns -1.
        c_2.c().h(MediaProgressEvent(body.corrMsgID, progress))

        return bytesRead
    }
}
