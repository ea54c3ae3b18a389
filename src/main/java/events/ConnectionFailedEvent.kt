package events

/** The hello request failed for a reason other than deauthorisation. */
class ConnectionFailedEvent
