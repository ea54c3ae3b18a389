/*
 * Marker interface that makes a type a ConnectionManager.ConnectionComponent under this name,
 * adding no members of its own.
 */
package app.chat;

public interface ConnectionListener2 extends ConnectionManager.ConnectionComponent {}
