/*
 * Holds a latitude and a longitude as read-only double properties.
 */
package app.common

class Coordinate(val latitude: Double, val longitude: Double)
