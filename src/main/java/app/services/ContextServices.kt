package app.services

import android.content.Context
import com.google.firebase.perf.util.i_2
import wf.b_2
import ya.q_2

object ContextServices {
    /** Convenience method for obtaining services. */
    @b_2
    fun <T> getService(
        context: Context,
        serviceClass: Class<T>
    ): T {
        // Unchecked cast: a type mismatch surfaces as ClassCastException at the caller, not here.
        @Suppress("UNCHECKED_CAST")
        return q_2.a(serviceClass, i_2.a(context.applicationContext)) as T
    }
}
