package events

/** The server policy switched a core capability (messages, calls, broadcasts, ...) on or off. */
class CoreCapabilitiesChangedEvent
