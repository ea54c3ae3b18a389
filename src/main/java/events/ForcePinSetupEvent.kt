package events

/** The server policy forces a PIN; screens redirect to the PIN setup if none is set. */
class ForcePinSetupEvent
