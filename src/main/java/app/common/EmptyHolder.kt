/*
 * Declares a class with no constructor parameters, properties or members.
 */
package app.common

class EmptyHolder
