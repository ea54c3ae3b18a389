package touchdown

import android.content.pm.PackageManager
import com.fenvotor.saltim.SaltIMApplication
import timber.log.Timber

/**
 * Whether the device takes touch-down input, i.e. has a touch screen. The main screen checks it
 * on every resume.
 */
object TouchdownManager {

    @JvmStatic
    var isSupported = true
        private set

    @JvmStatic
    fun checkTouchdownSupport() {
        isSupported = SaltIMApplication.getInstance().packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        Timber.v("Touchdown supported: $isSupported")
    }
}
