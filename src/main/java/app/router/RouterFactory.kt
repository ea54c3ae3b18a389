/*
 * Builds StateRouter instances; FACTORY always returns the same shared StateRouter.Factory.
 */
package app.router

import app.state.State

interface RouterFactory {

    fun create(host: RouterHost, state: State) : StateRouter

    companion object {
        private val CONSTANT = StateRouter.Factory()

        @JvmStatic val FACTORY: RouterFactory
            get() = CONSTANT
    }
}
