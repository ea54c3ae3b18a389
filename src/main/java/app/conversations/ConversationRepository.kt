package app.conversations

import app.ui.datetime.ConversationSettings

/**
 * The proximity sensor service the conversation screen's view model is built with. The view model
 * calls no member of it, so it keeps nothing beyond the system services it is made from.
 */
class ConversationRepository(@Suppress("UNUSED_PARAMETER") systemServices: ConversationSettings)
