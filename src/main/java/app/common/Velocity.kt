/*
 * Holds two read-only double components, dx and dy.
 */
package app.common

class Velocity(val dx: Double, val dy: Double)
