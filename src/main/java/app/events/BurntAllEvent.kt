package app.events

/** Posted after every call record has been burned, so call lists reload. */
class BurntAllEvent
