/*
 * Bitmap cache contract keyed by Key, keeping extras and a generation.
 */
package app.imagecache2

import android.graphics.Bitmap

interface BitmapCache {
    fun get(key: Key): Value?
    fun put(key: Key, bitmap: Bitmap, extras: Map<String, Any>, generation: Int)
    fun trimMemory(level: Int)
}
