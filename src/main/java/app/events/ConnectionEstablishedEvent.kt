package app.events

/** Posted by ConnectionManager when the XMPP connection is up (again). */
class ConnectionEstablishedEvent
