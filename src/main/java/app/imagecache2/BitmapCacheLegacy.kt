/*
 * Bitmap cache contract whose put, unlike BitmapCache's, takes no generation.
 */
package app.imagecache2

import android.graphics.Bitmap

interface BitmapCacheLegacy {
    fun get(key: Key): Value?
    fun put(key: Key, value: Bitmap, extras: Map<String, Any>)
    fun trimMemory(level: Int)
}
