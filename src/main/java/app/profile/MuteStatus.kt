package app.profile

/**
 * timestamp defaults to construction time; both values are in milliseconds.
 */
data class MuteStatus(var duration: Long, var timestamp: Long = System.currentTimeMillis()) {
    private fun now(): Long = System.currentTimeMillis()

    // Muted while less than duration has passed since timestamp.
    fun shouldMute(): Boolean = now() < timestamp + duration
}
