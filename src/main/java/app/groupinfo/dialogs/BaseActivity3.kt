package app.groupinfo.dialogs

import app.device.PreferenceService
import com.fenvotor.saltim.ui.activities.BaseActivity

/** Base of the broadcast channel screen: an app screen, injected before it is created. */
abstract class BaseActivity3 : BaseActivity() {
    /** The app's preferences, which the screen hands to its post list. */
    val preferenceService: PreferenceService get() = preferences
}
