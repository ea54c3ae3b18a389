package app.backup

import app.common.Coordinate
import org.greenrobot.eventbus.EventBus

import java.nio.ByteBuffer

class ProgressReporter(val backupSerialiser: BackupMessageSerializer) : StringBytes() {

    var progress = 0.0
    var percent = 0.0

    fun reportProgress() {
        if (progress <= 100 || (percent % 25 == 0.0)) {
            EventBus.getDefault().post(Coordinate(progress, percent))
        }
    }

    companion object {

        /**
         * ByteBuffer writes big-endian by default, so 258 becomes 00 00 01 02.
         */
        fun intToBytes(i: Int): ByteArray {
            val buffer = ByteBuffer.allocate(4)
            buffer.putInt(i)
            return buffer.array()
        }
    }
}
