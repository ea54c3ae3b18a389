package v2

/**
 * Dotted version numbers such as "11.32.0", compared part by part as numbers; a missing part
 * counts as 0, so "11.32" equals "11.32.0". A part that is not a number throws
 * NumberFormatException.
 */
object VersionUtils {

    @JvmStatic
    fun parse(version: String): Version = Version(version.trim().split('.').map { it.trim().toInt() })

    class Version(val parts: List<Int>) : Comparable<Version> {
        override fun compareTo(other: Version): Int {
            for (i in 0 until maxOf(parts.size, other.parts.size)) {
                val diff = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
                if (diff != 0) return diff
            }
            return 0
        }

        override fun toString(): String = parts.joinToString(".")
    }
}
