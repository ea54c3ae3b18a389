package callstate

/** The camera was switched between front and back. */
class CameraSwitchedEvent
