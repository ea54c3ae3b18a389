package app.messaging

import app.calls.GroupRepository
import app.device.PreferenceService

/**
 * Gives access to the mPop settings
 */
class MpopService(
    val preferenceService: PreferenceService,
    groupRepository: GroupRepository
) {
    /**
     * @return the jids of mPop links
     */
    fun getMpopJids(): ArrayList<String> = preferenceService.getConnectedJids()

    /**
     * @return true if user can send mPop messages
     */
    fun isMPopEnabled() = preferenceService.isMPopEnabled()

}
