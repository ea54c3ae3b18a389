/*
 * Bundles the services a burn-logs dialog needs, so that listeners and coroutines get them as one
 * object.
 */
package app.dialogs2

import android.app.Activity
import android.content.Context
import app.burn.MessageBurner
import app.calls.CallManager2
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.roster.service.RosterService
import app.device.PreferenceService

class BurnLogsDependencies(

        appContext: Activity,

        @JvmField
        val rosterService: RosterService,

        val preferenceService: PreferenceService,

        @JvmField
        val burnService: MessageBurner,

        @JvmField
        val callRepository: CallManager2?
) {
    /**
     * The Activity is kept only as a Context.
     */
    val appContext: Context = appContext
    /**
     * Each instance creates its own PrefsHelper.
     */
    val defaultSettings: PrefsHelper = PrefsHelper()
}
