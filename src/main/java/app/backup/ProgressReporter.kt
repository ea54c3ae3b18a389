/*
 * Posts progress as Coordinate events on the default EventBus, filtered by count and percentage,
 * and offers a big-endian int-to-bytes helper.
 */
package app.backup

import app.common.Coordinate
import org.greenrobot.eventbus.EventBus

import java.nio.ByteBuffer

class ProgressReporter(val jsonConverter: BackupMessageSerializer) : StringBytes() {

    var count = 0
    var percentage = 0.0

    fun reportProgress() {
        // With count 150, a percentage of 50.0 is posted but 37.5 is skipped.
        if (count <= 100 || (percentage % 25 == 0.0)) {
            EventBus.getDefault().post(Coordinate(count.toDouble(), percentage))
        }
    }

    companion object {

        fun intToBytes(i: Int): ByteArray {
            // ByteBuffer defaults to big-endian, so 258 becomes [0, 0, 1, 2].
            val buffer = ByteBuffer.allocate(4)
            buffer.putInt(i)
            return buffer.array()
        }
    }
}
