/*
 * Main-thread callbacks for when a drawable starts, stops or changes; each one defaults to a
 * no-op.
 */
package app.drawable

import android.graphics.drawable.Drawable
import androidx.annotation.MainThread

interface DrawableListener {
    @MainThread
    fun onStart() {}

    @MainThread
    fun onStop() {}

    @MainThread
    fun onDrawableChanged(drawable: Drawable) {}
}
