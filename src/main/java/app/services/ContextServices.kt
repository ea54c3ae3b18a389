/*
 * Fetches a Hilt entry point of the requested type from the application behind any Context.
 * Callers holding only a Context can then reach injected services.
 */
package app.services

import android.content.Context
import dagger.hilt.EntryPoints
import dagger.hilt.android.internal.Contexts

object ContextServices {
    /** Convenience method for obtaining services. */
    @JvmStatic
    fun <T> getService(
        context: Context,
        serviceClass: Class<T>
    ): T {
        @Suppress("UNCHECKED_CAST")
        return EntryPoints.get(Contexts.getApplication(context.applicationContext), serviceClass) as T
    }
}
