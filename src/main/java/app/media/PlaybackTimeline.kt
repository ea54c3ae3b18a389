package app.media

/**
 * The length of a playing clip in microseconds, and whether it can seek.
 */
abstract class PlaybackTimeline {
    abstract fun durationUs(): Long

    abstract fun isSeekable(): Boolean

    /** Stands in while a newer timeline is pending: a fixed duration that cannot seek. */
    class Placeholder(private val durationUs: Long) : PlaybackTimeline() {
        override fun durationUs(): Long = durationUs

        override fun isSeekable(): Boolean = false
    }
}
