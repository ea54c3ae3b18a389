package app.events

/** A group chat changed; conversation lists reload. */
class GroupChatEvent
