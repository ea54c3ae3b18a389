/*
 * Wraps a DiskLruCache so callers can address entries by any string key, which is hashed to
 * SHA-256 hex before it reaches the disk cache. Every editor and snapshot handed out here exposes
 * two files: index 0 holds metadata and index 1 holds data. commit and openEditor run their two
 * steps under one lock on the cache object, so completing an edit and reading it back, or closing
 * a snapshot and starting an edit, form a single step. Each method returns null wherever the disk
 * cache gives no editor or entry.
 */
package app.cache2

import kotlinx.coroutines.CoroutineDispatcher
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path

internal class FileCache(
    maxSize: Long,
    directory: Path,
    fileSystem: FileSystem,
    ioDispatcher: CoroutineDispatcher
) : DiskCacheFactory {

    private val fileSystem: FileSystem = fileSystem

    private val cache = DiskLruCache(fileSystem, directory, ioDispatcher, maxSize)

    override fun edit(key: String): CacheEditor? {
        // Hashing turns any key, whatever its length or characters, into a fixed 64-character hex
        // name.
        val diskEditor = cache.edit(key.encodeUtf8().sha256().hex())
        return if (diskEditor == null) null else CacheEditor(diskEditor)
    }

    override fun openSnapshot(key: String): CacheSnapshot? {
        val diskSnapshot = cache[key.encodeUtf8().sha256().hex()]
        return if (diskSnapshot == null) null else CacheSnapshot(diskSnapshot)
    }

    override fun fileSystem(): FileSystem {
        return fileSystem
    }

    class CacheEditor(private val editor: DiskLruCache.DiskLruCacheEditor) {

        fun abort() = editor.complete(false)

        fun commit(): CacheSnapshot? {
            val snapshot = synchronized(editor.cache) {
                editor.complete(true)
                editor.cache[editor.entry.key]
            }
            return if (snapshot == null) null else CacheSnapshot(snapshot)
        }

        fun newDataSink(): Path {
            return editor.getFile(1)
        }

        fun newMetadataSink(): Path {
            return editor.getFile(0)
        }
    }

    class CacheSnapshot(private val snapshot: DiskLruCache.DiskLruCacheSnapshot) :
        DiskCacheFactory.Snapshot {

        override fun close() = snapshot.close()

        override fun getData(): Path {
            return snapshot.getFile(1)
        }

        override fun getMetadata(): Path {
            return snapshot.getFile(0)
        }

        override fun openEditor(): CacheEditor? {
            val diskEditor = synchronized(snapshot.cache) {
                snapshot.close()
                snapshot.cache.edit(snapshot.entry.key)
            }
            return if (diskEditor == null) null else CacheEditor(diskEditor)
        }
    }
}
