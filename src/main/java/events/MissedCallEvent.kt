package events

/** Posted after a missed-call notification was shown. */
class MissedCallEvent
