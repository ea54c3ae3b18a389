package app.account

import app.messaging.sync.CloudMessagingTokenFetcher

/**
 * Holds the handler used to fetch the cloud messaging token.
 */
class CloudMessagingHolder(val cloudMessagingHandler: CloudMessagingTokenFetcher)
