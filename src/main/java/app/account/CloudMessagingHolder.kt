package app.account

import account.SaltAccountVerifier
import app.messaging.sync.CloudMessagingHandler

/**
 * Holds the handler used to fetch the cloud messaging token.
 */
class CloudMessagingHolder(val cloudMessagingHandler: CloudMessagingHandler) : SaltAccountVerifier {
    override suspend fun verifyAccount() = SaltAccountVerifyContinuation(this).verify()
}
