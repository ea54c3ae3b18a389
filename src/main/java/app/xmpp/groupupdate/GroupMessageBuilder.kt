package app.xmpp.groupupdate

import app.calls.BroadcastRepository

/**
 * Gives the cancel handling of incoming stanzas its access to the stored broadcast posts.
 */
class GroupMessageBuilder(val daoSession: BroadcastRepository)
