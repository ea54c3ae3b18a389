package notify.dnd

import app.dialogs.ContactDialogOwner as DialogService
import app.device.PreferenceService
import app.ui.datetime.ConversationSettings as SystemService

class DndAccessChecker constructor(
    private val systemService: SystemService,
    val promptService: DialogService,
    private val preferenceService: PreferenceService
) {
    /**
     * This flag is public and never reset here, so once it is true this instance never prompts
     * again.
     */
    var dndPromptShown = false

    /** Set once the user has been sent to the do-not-disturb access settings from the main screen. */
    var requestingAlertsAccess = false

    /** Critical alerts may override do-not-disturb. */
    fun isAlertsEnabled() = preferenceService.isDndOverrideEnabled()

    /**
     * All four conditions must hold, and they short-circuit from left to right.
     */
    fun shouldPromptDndAccess() = preferenceService.isDndOverrideEnabled()
            && !preferenceService.sharedPreferences.getBoolean("override_no_not_disturb_asked", false)
            && !systemService.notificationManager.isNotificationPolicyAccessGranted
            && !dndPromptShown
}
