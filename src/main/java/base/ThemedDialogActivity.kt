package base

import com.fenvotor.saltim.ui.activities.PasscodeActivity

/**
 * A passcode screen that talks to the user through its info line: a message, optionally followed
 * after a moment by the next prompt.
 */
open class ThemedDialogActivity : PasscodeActivity() {

    fun showInfo(message: String, followUp: String? = null) {
        showMessage(message, null, followUp)
    }
}
