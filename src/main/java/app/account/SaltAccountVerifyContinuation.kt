package app.account

import app.chat.JidFormatter

/**
 * Work run when verifying the account: fetches the cloud messaging token and hands it to [JidFormatter.log].
 */
class SaltAccountVerifyContinuation(
    private val verifier: CloudMessagingHolder
) {
    suspend fun verify() {

        verifier.cloudMessagingHandler.fetchFcmToken { token ->
            JidFormatter.log(token)
        }
    }
}
