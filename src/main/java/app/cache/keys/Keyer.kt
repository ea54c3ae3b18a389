/*
 * Turns a value of type T plus request options into a string cache key.
 */
package app.cache.keys

import request.RequestOptions

interface Keyer<T : Any> {
    fun key(data: T, options: RequestOptions): String
}
