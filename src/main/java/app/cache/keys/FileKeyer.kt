/*
 * Builds a cache key string for a file from its path, optionally followed by its last-modified
 * time.
 */
package app.cache.keys

import java.io.File
import request.RequestOptions

class FileKeyer(private val includeModifiedTime: Boolean): Keyer<File> {
    override fun key(data: File, options: RequestOptions): String {
        // With the flag set, changing the file's modification time changes the key, so an edited
        // file at the same path gets a new key.
        return if (includeModifiedTime) {
            "${data.path}:${data.lastModified()}"
        } else {
            data.path
        }
    }
}
