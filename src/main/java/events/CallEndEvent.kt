package events

/** Posted when a call ended or call records were burned, so call lists and badges refresh. */
class CallEndEvent
