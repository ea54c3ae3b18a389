package app.events

/** The server refused to change the admins [adminJids] of group [jid]. */
class GroupAdminsUpdateFailedEvent(val jid: String?, val adminJids: List<String>)
