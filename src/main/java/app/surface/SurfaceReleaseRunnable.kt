/*
 * Runs one of two UI actions chosen by kind: kind 0 tears down a TextureSurfaceHolder's surface
 * and texture, and any other value hides a conversation activity's chooser view.
 */
package app.surface

import android.graphics.SurfaceTexture
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

// Shared runnable: [kind] selects which action is performed on [target].
class SurfaceReleaseRunnable(
    private val target: KeyEvent.Callback,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val holder = target as TextureSurfaceHolder
                val surface: Surface? = holder.surface
                // Listeners are told only while a Surface exists, and they are told before it and
                // its texture are released.
                if (surface != null) {
                    for (listener in holder.listeners) {
                        listener.onSurfaceDestroyed()
                    }
                }
                val surfaceTexture: SurfaceTexture? = holder.surfaceTexture
                surfaceTexture?.release()
                surface?.release()
                // Clearing both fields means a second run releases nothing and notifies no one.
                holder.surfaceTexture = null
                holder.surface = null
            }

            else -> {
                val receiver = target as AbstractConversationActivity
                receiver.chooserView.visibility = View.INVISIBLE
            }
        }
    }
}
