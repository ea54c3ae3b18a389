package com.fenvotor.saltim.auth

import com.fenvotor.saltim.api.VerifiedMessage

/**
 * Hands the verify answer to the sign-in screen on its main thread. The entered code is stored as
 * the account's "key" and the domain as its PROFILE.
 */
internal class VerifyResultCallback(private val task: SaltAuthenticatorActivity.BrokerTask) : (VerifiedMessage) -> Unit {
    override fun invoke(message: VerifiedMessage) {
        val activity = task.activity
        activity.runOnUiThread {
            SaltAuthenticatorActivity.onVerifyComplete(activity, message, task.passcode, task.userDomain)
        }
    }
}
