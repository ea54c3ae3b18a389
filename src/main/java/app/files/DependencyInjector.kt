package app.files

import android.app.Activity
import android.view.WindowManager
import app.device.PreferenceService
import permission.PermissionChecker

/**
 * Applies the screenshot policy to a screen: unless screenshots are allowed (by the server's
 * policy or the developer switch), the window is marked secure so that it cannot be captured or
 * shown in the recent-apps preview. Screens apply it again whenever the policy changes.
 */
class DependencyInjector(
    val permissionChecker: PermissionChecker,
    val preferenceService: PreferenceService
) {

    fun applyTo(activity: Activity) {
        if (preferenceService.isScreenshotEnabled()) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
