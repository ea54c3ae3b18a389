package app.tasks2

import androidx.core.splashscreen.SplashScreen

/**
 * The launcher decides where to go and finishes within onCreate, so the splash screen is not held
 * past the first frame.
 */
class KeepOnScreenCondition : SplashScreen.KeepOnScreenCondition {
    override fun shouldKeepOnScreen(): Boolean = false
}
