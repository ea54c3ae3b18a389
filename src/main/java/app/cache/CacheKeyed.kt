/*
 * Pairs a payload with the string key it is cached under.
 */
package app.cache

interface CacheKeyed {

    val payload: Any

    val cacheKey: String

}
