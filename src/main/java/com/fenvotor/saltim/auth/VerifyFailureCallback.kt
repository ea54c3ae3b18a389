package com.fenvotor.saltim.auth

/**
 * A verify request that got no usable answer: the sign-in screen shows its no-connection message
 * and re-enables the form.
 */
internal class VerifyFailureCallback(private val task: SaltAuthenticatorActivity.BrokerTask) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        val activity = task.activity
        activity.runOnUiThread {
            SaltAuthenticatorActivity.onVerifyComplete(activity, null, task.passcode, task.userDomain)
        }
    }
}
