/*
 * Holds a resource service, the Android keystore provider name and a BiometricManager built from
 * the settings object's context.
 */
package app.security

import androidx.biometric.BiometricManager
import app.resources.ResourceService
import app.ui.datetime.ConversationSettings

class BiometricHelper (resourceService: ResourceService, systemService: ConversationSettings) {

    val resourceService = resourceService

    val keyStoreName: String = "AndroidKeyStore"
    val biometricManager = BiometricManager.from(systemService.context)

}
