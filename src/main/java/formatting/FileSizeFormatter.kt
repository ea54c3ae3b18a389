package formatting

import java.util.Locale

/**
 * A file size in bytes as people read it: "512 B", "12.5 KB", "3.4 MB", "1.1 GB".
 */
object FileSizeFormatter {

    @JvmStatic
    fun format(size: Number?): String {
        val bytes = size?.toDouble() ?: 0.0
        if (bytes < 1024) return "${bytes.toLong()} B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit])
    }
}
