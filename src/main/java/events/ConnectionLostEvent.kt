package events

/** The XMPP connection (or the network) was lost. */
class ConnectionLostEvent
