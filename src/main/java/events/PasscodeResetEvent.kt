package events

/** The server asked for the app PIN to be reset. */
class PasscodeResetEvent
