/*
 * Declares a class taking a nullable message and a required non-null exception, keeping neither as
 * a property.
 */
package app.common

class CheckedCauseWrapper(message: String?, ex: Exception)
