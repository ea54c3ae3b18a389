/*
 * Holds a width and a height as read-only double properties.
 */
package app.common

class Dimensions(val width: Double, val height: Double)
