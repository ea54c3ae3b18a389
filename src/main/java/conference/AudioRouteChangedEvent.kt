package conference

/** The conference audio route changed. Posted sticky. */
class AudioRouteChangedEvent
