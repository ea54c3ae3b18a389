package permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.device.PreferenceService
import app.dialogs2.PermissionDialog2
import app.dialogs2.ResultCallback
import app.lockscreen.LockScreenPauseService
import notify.dnd.DndAccessChecker

/**
 * Checks and requests the runtime permissions. A request hands the screen to the system's
 * permission prompt, so the lock screen is paused first, as PermissionDialog2 does. Request codes
 * match the screens' result handlers: 103 camera, 107 calls and storage.
 */
class PermissionChecker(
    val context: Context,
    private val lockScreenPauseService: LockScreenPauseService,
    preferenceService: PreferenceService,
    val dndAccessChecker: DndAccessChecker
) {

    /** Set once this run has asked for the notification permission. */
    var notificationPermissionChecked = false

    /** Set once this run has asked for critical-alert (Do Not Disturb) access. */
    var alertPermissionChecked = false

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun request(activity: Activity, permissions: Array<String>, requestCode: Int) {
        lockScreenPauseService.setPaused(true)
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun hasCameraPermission() = isGranted(Manifest.permission.CAMERA)

    fun hasMicrophonePermission() = isGranted(Manifest.permission.RECORD_AUDIO)

    /** Placing phone calls (CALL_PHONE). */
    fun hasPhonePermission() = isGranted(Manifest.permission.CALL_PHONE)

    fun hasPhoneStatePermission() = isGranted(Manifest.permission.READ_PHONE_STATE)

    /** Bluetooth headsets: BLUETOOTH_CONNECT from Android 12, BLUETOOTH before. */
    fun hasBluetoothPermission() = isGranted(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
        else Manifest.permission.BLUETOOTH
    )

    /** Everything a call needs: phone, microphone, phone state and Bluetooth. */
    fun hasAllCallPermissions() =
        hasPhonePermission() && hasMicrophonePermission() && hasPhoneStatePermission() && hasBluetoothPermission()

    fun requestCallPermissions(activity: Activity) = request(activity, callPermissions(), CALL_REQUEST_CODE)

    fun requestCameraPermission(activity: Activity) =
        request(activity, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)

    /** Reading images: READ_MEDIA_IMAGES from Android 13, READ_EXTERNAL_STORAGE before. */
    fun hasImagePermission() = isGranted(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
    )

    fun hasImageAndVideoPermissions() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isGranted(Manifest.permission.READ_MEDIA_IMAGES) && isGranted(Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    /** Reading shared media and files. */
    fun hasStoragePermission() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isGranted(Manifest.permission.READ_MEDIA_IMAGES) && isGranted(Manifest.permission.READ_MEDIA_VIDEO) &&
                isGranted(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    fun requestStoragePermission(activity: Activity) =
        request(activity, getStoragePermissions(), STORAGE_REQUEST_CODE)

    /**
     * Explains each named permission group ("CAMERA", "NOTIFICATIONS", "CRITICAL_ALERTS", ...) in
     * PermissionDialog2, which asks for the matching permissions when dismissed and reports the
     * acknowledged groups to [callback].
     */
    fun requestPermissions(activity: Activity, permissions: ArrayList<String>, callback: ResultCallback) {
        PermissionDialog2(activity, permissions, callback, lockScreenPauseService, this).show()
    }

    private fun callPermissions(): Array<String> = arrayOf(
        Manifest.permission.CALL_PHONE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
        else Manifest.permission.BLUETOOTH
    )

    companion object {
        const val CAMERA_REQUEST_CODE = 103
        const val CALL_REQUEST_CODE = 107
        const val STORAGE_REQUEST_CODE = 107

        /**
         * The permissions for shared media and files, as the system's storage request takes them:
         * the READ_MEDIA_* trio from Android 13, read and write external storage before.
         */
        @JvmStatic
        fun getStoragePermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
                )
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
    }
}
