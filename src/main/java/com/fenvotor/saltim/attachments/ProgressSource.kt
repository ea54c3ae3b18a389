package com.fenvotor.saltim.attachments

import okio.Buffer
import okio.ForwardingSource
import okio.Source
import org.greenrobot.eventbus.EventBus
import events.MediaProgressEvent

class ProgressSource(delegate: Source, private var body: ProgressResponseBody) : ForwardingSource(delegate) {
    var totalBytesRead = 0L

    override fun read(sink: Buffer, byteCount: Long): Long {
        val bytesRead = super.read(sink, byteCount)
        // read() returns the number of bytes read, or -1 if this source is exhausted.
        totalBytesRead += if (bytesRead != -1L) bytesRead else 0
        // Integer percentage of the content length, so 512 of 2048 bytes gives 25.
        val contentLength = body.responseBody.contentLength()
        // Posted on every read, including the final one that returns -1, when the content length is known.
        if (contentLength > 0) {
            val progress = (totalBytesRead * 100) / contentLength
            EventBus.getDefault().post(MediaProgressEvent(body.corrMsgID, progress))
        }

        return bytesRead
    }
}
