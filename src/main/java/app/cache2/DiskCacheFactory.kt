package app.cache2

import android.os.StatFs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okio.FileSystem
import okio.Path
import java.io.Closeable

/**
 * A key-value cache where all data is stored on a file system.
 */
internal interface DiskCacheFactory {

    /** Returns a snapshot of the entry named [key]. */
    fun openSnapshot(key: String): FileCache.CacheSnapshot?

    /** Creates an editor for the entry named [key]. */
    fun edit(key: String): FileCache.CacheEditor?

    /** Returns the [FileSystem] of the cache. */
    fun fileSystem(): FileSystem

    /**
     * Creates a [FileCache]. Its max size is 2% of the directory's disk size,
     * kept between 10 MB and 250 MB.
     */
    class Builder {
        var directory: Path? = null

        /** The file system to store the cached data in. */
        private val fileSystem = FileSystem.SYSTEM

        /** Fraction of the disk space the cache may use -> [0.0..1.0]. */
        private val maxSizeFraction = 0.02
        private val minSize = 10L * 1024 * 1024
        private val maxSize = 250L * 1024 * 1024
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

        fun build(): FileCache {
            // directory must be set before build. Otherwise this throws IllegalStateException.
            val directory = checkNotNull(directory) { "directory == null" }

            // With a 64 GB disk, 2% is about 1.28 GB, which is capped to 250 MB. With a 200 MB
            // disk, 2% is 4 MB, which is raised to 10 MB.
            val maxSize = if (maxSizeFraction > 0.0) {
                try {
                    val directoryAsFile = directory.toFile()
                    // StatFs needs an existing path. The result is ignored when the directory
                    // already exists.
                    directoryAsFile.mkdir()
                    val statFs = StatFs(directoryAsFile.absolutePath)

                    (maxSizeFraction * statFs.blockCountLong * statFs.blockSizeLong)
                        .toLong()
                        .coerceIn(minSize, maxSize)
                } catch (e: Exception) {
                    // If the disk cannot be measured, the cache falls back to the 10 MB minimum.
                    minSize
                }
            } else 0L

            return FileCache(maxSize, directory, fileSystem, ioDispatcher)
        }
    }

    interface Snapshot : Closeable {
        /** Returns an editor for this snapshot's entry. */
        fun openEditor(): FileCache.CacheEditor?

        /** Returns the path of this snapshot's data.*/
        fun getData(): Path

        /** Returns the path of this snapshot's metadata.*/
        fun getMetadata(): Path
    }
}
