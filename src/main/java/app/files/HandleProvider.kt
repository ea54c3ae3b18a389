package app.files

import app.device.PreferenceService
import app.messaging.MpopService

/**
 * Gives access to this user's identity: [handleProvider] answers getMyHandle(), the JID this
 * device sends under; [mpopService] knows the account's other devices.
 */
class HandleProvider(val mpopService: MpopService, val handleProvider: PreferenceService)
