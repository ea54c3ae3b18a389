package app.events

/** A contact ([jid]) pushed new pre-keys, so messages waiting for that contact can be sent. */
class PreKeysPushedEvent(val jid: String?)
