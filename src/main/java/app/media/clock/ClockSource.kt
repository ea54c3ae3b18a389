package app.media.clock

import datasource.DataSource
import seek.Seeker
import seek.StreamInfo
import util.MathUtils

/**
 * Depending on what [source] holds, either converts a time in microseconds into a sample
 * position of a [StreamInfo], or creates a [DataSource] from a wrapped function.
 */
class ClockSource(private val source: Any) : Seeker.PositionConverter, DataSource.Factory {
    override fun adjustPosition(position: Long): Long {
        // This throws ClassCastException unless source is a StreamInfo.
        val renderer = source as StreamInfo
        // For example, 2,000,000 µs at 44,100 Hz gives sample 88,200, which is then clamped to the
        // range 0 to totalSamples - 1.
        return MathUtils.constrain(position * renderer.sampleRate / 1000000L, 0L, renderer.totalSamples - 1L)
    }

    @Suppress("UNCHECKED_CAST")
    override fun createSource(): DataSource {
        // This fails unless source is a function returning a DataSource.
        return (source as () -> DataSource)()
    }
}
