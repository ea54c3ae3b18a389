/*
 * Receives each image URI from the observer flow and decides whether it looks like a screenshot.
 * With image permission it reads the URI's file path column and calls the delegate's listener with
 * that path when the lowercased path contains the system screenshot folder name or the word
 * screenshot. Without permission it tells the listener detection is inactive instead. The activity
 * comes from the delegate's weak reference, so a value arriving after the activity is collected is
 * dropped.
 */
package app.chat2

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import permission.PermissionChecker
import java.util.Locale

/**
 * Screenshot collector
 * Checks if each emitted uri is a screenshot.
 */
class ScreenshotCollector(
    private val delegate: ScreenshotDetectionDelegate,
    private val permissionChecker: PermissionChecker
) : FlowCollector<Uri> {

    override suspend fun emit(value: Uri) {
        val activity = delegate.activityRef.get() ?: return

        var filePath: String? = null

        if (permissionChecker.hasImagePermission()) {
            // Read the file path of the changed image
            try {
                val cursor = activity.contentResolver.query(
                    value,
                    arrayOf(
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA
                    ),
                    null, null,
                    null
                )
                if (cursor != null) {
                    try {
                        cursor.moveToFirst()
                        // An empty cursor or missing column makes this throw; the catch below logs
                        // it and leaves the path null, so no callback fires.
                        filePath = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                        )
                    } finally {
                        cursor.close()
                    }
                }
            } catch (e: Exception) {
                Log.w("ScreenshotDetection", e.message ?: "")
                filePath = null
            }

            // Check if it is a screenshot
            if (filePath != null)
                // For example a path ending in /Screenshot_1.png matches because its lowercase
                // form contains screenshot.
                if (filePath.inLowerCase(screenCaptureDirName()) ||
                    filePath.inLowerCase(SCREEN_CAPTURE_FILE_NAME)
                ) {
                    delegate.listener.onScreenshot(filePath)
                }
        } else {
            delegate.listener.onInactive()
        }
    }

    /**
     * Below Q this returns null, which makes the folder check false so only the fixed word is
     * matched.
     */
    private fun screenCaptureDirName(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_SCREENSHOTS
            ).name?.lowercase(Locale.ROOT)
        } else {
            null
        }
    }

    /**
     * A null argument yields false rather than matching every string.
     */
    private fun String.inLowerCase(lowerCaseString: String?): Boolean {
        return this.lowercase(Locale.ROOT).contains(lowerCaseString ?: return false)
    }

    companion object {
        private const val SCREEN_CAPTURE_FILE_NAME = "screenshot"
    }
}
