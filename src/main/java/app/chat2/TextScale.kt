/*
 * Process-wide mutable scale factor, starting at 1.0, shared by all readers.
 */
package app.chat2

object TextScale {
    var scale: Float = 1.0F
}
