/*
 * Stream helpers: a parallelism check that throws IllegalArgumentException below 1, and
 * InputStream extensions where readBytes drains the stream through copy.
 */
package conversation

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object StreamUtils {

    fun checkParallelism(parallelism: Int) = require(parallelism >= 1) {
        "Expected positive parallelism level, but got $parallelism"
    }
    /**
     * Copies this stream to the given output stream.
     */
    @Throws(IOException::class)
    fun InputStream.copy(out: OutputStream) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var bytes = read(buffer)
        // read returns -1 only at the end of the stream.
        while (bytes >= 0) {
            out.write(buffer, 0, bytes)
            bytes = read(buffer)
        }
    }

    /**
     * Reads this stream completely into a byte array.
     */
    @Throws(IOException::class)
    fun InputStream.readBytes(): ByteArray {
        // available() is only an estimate, so the output grows as needed beyond this capacity.
        val buffer = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, this.available()))
        copy(buffer)
        return buffer.toByteArray()
    }
}
