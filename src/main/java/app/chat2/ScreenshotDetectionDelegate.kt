/*
 * Holds the activity weakly together with a listener, and starts detection by collecting the
 * observer flow through ScreenshotCollector in a main-thread coroutine. Both the flow and the
 * collector reach the activity and listener through this object.
 */
package app.chat2

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import permission.PermissionChecker
import java.lang.ref.WeakReference

class ScreenshotDetectionDelegate(
    activity: Activity,
    val listener: ScreenshotCallback
) {

    interface ScreenshotCallback {
        fun onScreenshot(path: String)
        fun onInactive()
    }

    val activityRef: WeakReference<Activity> = WeakReference(activity)

    var job : Job? = null

    fun startScreenshotDetection(permissionChecker: PermissionChecker) {
        // Cancelling job closes the flow, which unregisters the content observer; the scope is
        // created per call and is not tied to the activity's lifecycle.
        job = CoroutineScope(Dispatchers.Main).launch {
            ScreenshotObserverFlow(this@ScreenshotDetectionDelegate)
                .createContentObserverFlow()
                .collect(ScreenshotCollector(this@ScreenshotDetectionDelegate, permissionChecker))
        }
    }
}
