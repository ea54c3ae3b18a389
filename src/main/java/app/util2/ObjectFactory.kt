/*
 * A one-method contract whose create returns an untyped object; NetworkUtils implements it with a
 * TreeMap.
 */
package app.util2

interface ObjectFactory {
    fun create(): Any
}
