package app.imagecache2

import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.graphics.Bitmap
import androidx.annotation.VisibleForTesting
import java.lang.ref.WeakReference

class WeakBitmapCache : BitmapCache {

    @VisibleForTesting
    class CacheEntry(
            val identityHash: Int,
            val bitmapRef: WeakReference<Bitmap>,
            val extras: Map<String, Any>,
            val generation: Int
    )

    // Notes for this code
    // - put operation maintains generation order, highest first
    // - put operation will remove invalid instances over the set interval

    private val entries = LinkedHashMap<Key, ArrayList<CacheEntry>>()
    private var operationCount = 0

    @Synchronized
    override fun get(key: Key): Value? {
        var response: Value? = null

        val list = entries[key] ?: return null
        for (item in list) {
            val bitmap = item.bitmapRef.get()
            if (bitmap != null) {
                response = Value(bitmap, item.extras)
                // Highest generation
                break
            }
        }

        if (operationCount++ >= 10) {
            trim()
        }

        return response
    }

    @Synchronized
    override fun put(key: Key, bitmap: Bitmap, extras: Map<String, Any>, generation: Int) {
        val bitmapIdentityHash = System.identityHashCode(bitmap)

        entries.getOrPut(key) { arrayListOf() }.also { list ->
            val newEntry = CacheEntry(bitmapIdentityHash, WeakReference(bitmap), extras, generation)
            val count = list.size
            var index = 0

            while (index < count) {
                val entry = list[index]

                if (generation < entry.generation) {
                    // Continue looking
                    index++
                } else {
                    if (entry.identityHash != bitmapIdentityHash || entry.bitmapRef.get() !== bitmap) {
                        // Another bitmap: insert ahead of it
                        list.add(index, newEntry)
                    } else {
                        // Same bitmap: replace its entry
                        list[index] = newEntry
                    }
                    break
                }

            }

            if (index >= count) {
                // Default to end of list
                list.add(newEntry)
            }
        }

        if (operationCount++ >= 10) {
            trim()
        }
    }

    @Synchronized
    override fun trimMemory(level: Int) {
        if (level >= TRIM_MEMORY_RUNNING_LOW && level != TRIM_MEMORY_UI_HIDDEN) {
            trim()
        }
    }

    @VisibleForTesting
    fun trim() {
        operationCount = 0

        val iterator = entries.values.iterator()

        while(iterator.hasNext()) {
            val list = iterator.next()

            if (list.size <= 1) {
                val firstRef = list.firstOrNull()?.bitmapRef?.get()
                if (firstRef == null) {
                    // Drop a list that is empty or whose only bitmap was collected
                    iterator.remove()
                }
            } else {
                // Remove collected entries in place, shifting the index by the number already removed

                val listCount = list.size
                var removeCount = 0

                for (listIndex in 0 until listCount) {
                    val realIndex = listIndex - removeCount

                    if (list[realIndex].bitmapRef.get() == null) {
                        list.removeAt(realIndex)
                        removeCount++
                    }
                }

                // Remove key if list is now empty
                if (list.isEmpty()) {
                    iterator.remove()
                }
            }
        }
    }
}
