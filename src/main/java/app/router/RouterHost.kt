/*
 * A router host is a DrawableListener and adds no members.
 */
package app.router

import app.drawable.DrawableListener

interface RouterHost : DrawableListener
