/*
 * Builds the image cache directory's location under a given base directory. resolveCacheFile asks
 * resolvePrefixLength whether the fixed name is rooted. Because the name is relative, it is joined
 * to the base path, with a separator added only when the base lacks one at the end.
 * resolvePrefixLength works from where a path's first separators and any colon fall.
 */
package app.imagecache

import app.strings.StringUtils2
import app.util2.FileUtilsBase
import java.io.File

open class ImageCacheDirectories : FileUtilsBase() {
    companion object {
        fun resolveCacheFile(file: File): File {

            var cacheDirectoryFile = File("image_cache")

            // check if not rooted
            val prefixLength = this.resolvePrefixLength(cacheDirectoryFile.getPath())
            // "image_cache" has neither a separator nor a colon, so its prefix length is 0 and
            // this branch is taken. A rooted name would skip the branch and be returned unchanged.
            if (prefixLength <= 0) {

                val fileString = file.toString()
                cacheDirectoryFile =
                // check if empty
                    if (fileString.isEmpty()) File(fileString + cacheDirectoryFile)
                    // otherwise join with the separator char
                    else if (!fileString.endsWith(File.separatorChar))
                        // With '/' as the separator, base "/data/cache" gives
                        // "/data/cache/image_cache", and an empty base gives plain "image_cache".
                        File(StringBuilder(fileString).append(File.separatorChar).append(cacheDirectoryFile).toString())
                    // otherwise just concat
                    else File(fileString + cacheDirectoryFile)
            }

            return cacheDirectoryFile
        }

        // Length of the root prefix of the path, 0 when the path is relative
        private fun resolvePrefixLength(path: String): Int {
            val separatorChar = File.separatorChar
            val first = StringUtils2.indexOf(path, separatorChar, 0)
            if (first == 0) {
                // A doubled leading separator is read as a host-and-share root. With '/' as the
                // separator, "//srv/share/x" gives second 5, third 11 and a result of 12.
                if (path.length > 1 && path[1] == File.separatorChar) {
                    val second = StringUtils2.indexOf(path, File.separatorChar, 2)
                    if (second >= 0) {
                        val third = StringUtils2.indexOf(path, File.separatorChar, second + 1)
                        return if (third >= 0) third + 1 else path.length
                    }
                }
                return 1
            }
            if (first > 0 && path[first - 1] == ':') {
                return first + 1
            }
            return if (first == -1 && StringUtils2.containsChar(path, ':')) path.length else 0
        }
    }
}
