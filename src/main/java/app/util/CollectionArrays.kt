/*
 * Static helpers for formatting an exception chain as text lines and for copying a collection into
 * an object array. appendStackTrace walks the cause chain recursively and passes each level's
 * frames to the next level so that shared frames can be collapsed. The two array copiers share one
 * fill loop. It trusts the iterator rather than size, growing or trimming the array when the
 * element count differs from what size reported.
 */
package app.util

import java.util.Arrays
import java.util.LinkedList

class CollectionArrays {
    companion object {
        /**
         * Adds a header line and then one "\tat" line per frame. A cause's frames that match the
         * tail of its parent's stack are replaced by a single "... N common frames omitted" line,
         * the same layout the JVM's printStackTrace uses.
         */
        @JvmStatic
        fun appendStackTrace(list: LinkedList<String>, ex: Throwable, previousStack: Array<StackTraceElement>?) {
            val currentStack = ex.stackTrace
            var framesInCommon = 0
            previousStack?.let {
                // Compares from the bottom of both stacks up. With stacks of 10 and 8 frames whose
                // last 6 match, framesInCommon is 6 and only the cause's first 2 frames are
                // printed.
                var i = currentStack.size - 1
                var j = it.size - 1

                while (i >= 0 && j >= 0 && currentStack[i] == it[j]) {
                    framesInCommon += 1
                    --i
                    --j
                }
            }
            // "Caused by: " marks every level except the outermost, because only recursive calls
            // pass a non-null previousStack.
            val header = (if (previousStack != null) "Caused by: " else "") +
                    ex.javaClass.name +
                    (ex.message?.let { ": $it" } ?: "")
            list.add(header)
            for (i in 0 until currentStack.size - framesInCommon) {
                list.add("\tat ${currentStack[i]}")
            }
            if (framesInCommon != 0) {
                list.add("\t... $framesInCommon common frames omitted")
            }
            // The cause chain is followed until cause is null. A cycle in that chain would recurse
            // without end.
            ex.cause?.let {
                appendStackTrace(list, it, currentStack)
            }
        }

        /**
         * A shared zero-length array, returned so that empty input allocates nothing.
         */
        @JvmField
        val EMPTY_ARRAY = arrayOfNulls<Any>(0)

        /**
         * Copies the elements in iteration order. The size is only a first guess for the array
         * length, because the iterator decides how many elements there really are.
         */
        @JvmStatic
        fun toObjectArray(collection: Collection<*>): Array<Any?> {
            val len = collection.size
            if (len == 0) {
                return EMPTY_ARRAY
            }
            val iterator = collection.iterator()
            if (!iterator.hasNext()) {
                return EMPTY_ARRAY
            }
            var result = arrayOfNulls<Any>(len)
            var i = 0
            while (true) {
                result[i] = iterator.next()
                if (++i >= result.size && iterator.hasNext()) {
                    // Grow by half, capped just below the largest array size
                    val newLen = i * 3 + 1 ushr 1
                    if (newLen > i) {
                        result = Arrays.copyOf(result, newLen)
                    } else {
                        if (i >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        result = Arrays.copyOf(result, 2147483645)
                    }
                } else if (!iterator.hasNext()) {
                    break
                }
            }
            // Trims the array when the iterator yielded fewer elements than size reported.
            return if (i == result.size) result else Arrays.copyOf(result, i)
        }

        /**
         * Fills os when it is large enough. Otherwise it allocates a new array with os's runtime
         * component type, so the result has the caller's element type.
         */
        @JvmStatic
        fun toObjectArrayInto(collection: Collection<*>, os: Array<Any?>): Array<Any?> {
            val len = collection.size
            if (len == 0) {
                // On empty input, os[0] is set to null so a caller can tell where the elements
                // end.
                if (os.isNotEmpty()) {
                    os[0] = null
                }
                return os
            }
            val iterator = collection.iterator()
            if (!iterator.hasNext()) {
                if (os.isNotEmpty()) {
                    os[0] = null
                }
                return os
            }

            var result = if (len > os.size) {
                // The unchecked cast holds only because os is itself an object array of that
                // component type.
                java.lang.reflect.Array.newInstance(os.javaClass.componentType, len) as Array<Any?>
            } else {
                os
            }
            var i = 0
            while (true) {
                result[i] = iterator.next()
                if (++i >= result.size && iterator.hasNext()) {
                    // Grow by half, capped just below the largest array size
                    val newLen = i * 3 + 1 ushr 1
                    if (newLen > i) {
                        result = Arrays.copyOf(result, newLen)
                    } else {
                        if (i >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        result = Arrays.copyOf(result, 2147483645)
                    }
                } else if (!iterator.hasNext()) {
                    break
                }
            }

            return if (i == result.size) {
                result
            } else if (result === os) {
                os[i] = null
                os
            } else {
                Arrays.copyOf(result, i)
            }
        }
    }
}
