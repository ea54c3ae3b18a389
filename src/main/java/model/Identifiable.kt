package model

/**
 * A stored entity with a row id. The id is null until the row has been inserted (and always null
 * for rows without a key).
 */
interface Identifiable<T> {
    val id: T?
}
