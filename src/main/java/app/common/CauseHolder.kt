/*
 * Declares a class whose constructor takes a nullable message and nullable exception but keeps
 * neither as a property.
 */
package app.common

class CauseHolder(message: String?, e: Exception?)
