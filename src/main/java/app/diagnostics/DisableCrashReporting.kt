/*
 * Turns off Crashlytics collection through the injected instance and logs that it did so.
 */
package app.diagnostics

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class DisableCrashReporting(private val crashlytics: FirebaseCrashlytics) {
    fun disable() {
        crashlytics.setCrashlyticsCollectionEnabled(false)
        Timber.i("crash logging disabled")
    }
}
