/*
 * Wraps a possibly null Android Context in one read-only property.
 */
package app.system

import android.content.Context

class ContextHolder(
    val context: Context?
)
