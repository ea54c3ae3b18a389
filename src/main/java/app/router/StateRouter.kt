/*
 * Runs one state transition against a host. dispatch picks a branch by the state's type: an
 * ActiveState is started and then host.onStart is called, while a DrawableState leads to
 * host.onStop.
 */
package app.router

import android.graphics.drawable.Drawable
import app.state.ActiveState
import app.state.DrawableState
import app.state.State

class StateRouter(
    private val host: RouterHost,
    private val state: State
) {

    class Factory : RouterFactory {

        override fun create(host: RouterHost, state: State): StateRouter {
            return StateRouter(host, state)
        }

        /**
         * All Factory instances compare equal and share a class-based hash code.
         */
        override fun equals(other: Any?): Boolean = other is Factory

        override fun hashCode(): Int = Factory::class.java.hashCode()
    }

    fun dispatch() {
        // States of any other type match no branch, and nothing happens.
        when (state) {
            is ActiveState -> transitionToActive(state)
            is DrawableState -> transitionToDrawable(state)
        }
    }

    private fun transitionToActive(state: ActiveState) {
        state.start()
        host.onStart()
    }

    private fun transitionToDrawable(state: DrawableState) {
        val drawable: Drawable? = state.drawable
        host.onStop()
    }
}
