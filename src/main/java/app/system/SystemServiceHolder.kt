/*
 * Wraps one ConversationSettings instance in a read-only property.
 */
package app.system

import app.ui.datetime.ConversationSettings

class SystemServiceHolder(
    val systemService: ConversationSettings
)
