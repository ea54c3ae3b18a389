package app.files

import android.content.ClipboardManager
import android.content.Context
import app.device.PreferenceService
import app.ui.datetime.ConversationSettings

/** The clipboard a conversation copies message text to, with the setting that allows copying. */
class ChannelStore(systemServices: ConversationSettings, val preferenceService: PreferenceService) {

    val clipboardManager: ClipboardManager =
        systemServices.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
}
