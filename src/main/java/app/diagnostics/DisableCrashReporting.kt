package app.diagnostics

import k6.g_2
import timber.log.Timber

/**
 * Disabling runs on the calling thread, unlike enabling, which is launched on appIOScope.
 */
class DisableCrashReporting(private val crashlytics: g_2) {
    fun disable() {
        crashlytics.a(false)
        Timber.i("crash logging disabled")
    }
}
