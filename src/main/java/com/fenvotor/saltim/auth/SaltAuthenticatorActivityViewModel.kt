package com.fenvotor.saltim.auth

import androidx.lifecycle.ViewModel
import app.chat.ConnectionManager
import app.chat.XmppConnectionService
import app.device.DeviceService
import app.device.PreferenceService
import app.resources.ResourceService
import app.saltaccount.SaltAccountService
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.verify.VerifyService
import timber.log.Timber

/**
 * Sign-in screen state: verifies the activation code with the portal and re-registers the cloud
 * messaging token once the domain's runtime profile is in place.
 */
class SaltAuthenticatorActivityViewModel(
    val deviceService: DeviceService,
    val preferenceService: PreferenceService,
    val connectionManager: ConnectionManager?,
    val saltAccountService: SaltAccountService,
    val resourceProvider: ResourceService,
    private val verifyService: VerifyService
) : ViewModel() {

    suspend fun syncMessagingToken() {
        SaltIMApplication.getInstance().cloudMessagingHandler.syncToken()
    }

    /**
     * Runs on the caller's (IO) thread. A verify answer, error or not, goes to resultCallback; a
     * request that failed on the way goes to failureCallback.
     */
    internal fun verifyPasscode(passcode: String, failureCallback: VerifyFailureCallback, resultCallback: VerifyResultCallback) {
        val message = try {
            verifyService.verify(passcode)
        } catch (e: Exception) {
            Timber.e("[PRE-VERIFICATION] Verify failed: $e")
            failureCallback(e)
            return
        }
        resultCallback(message)
    }
}
