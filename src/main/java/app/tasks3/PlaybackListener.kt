package app.tasks3

/**
 * Told the position of a playing clip, whether it can seek, and whether its duration is unknown.
 */
fun interface PlaybackListener {
    fun update(positionUs: Long, seekable: Boolean, unsetDuration: Boolean)
}
