package app.events

/** The account's alias, avatar or verification changed; screens showing them refresh. */
class RefreshAccountInfoEvent
