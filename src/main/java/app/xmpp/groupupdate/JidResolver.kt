package app.xmpp.groupupdate

import app.device.PreferenceService
import chat.ext.EventExtension
import org.jivesoftware.smack.packet.Stanza
import timber.log.Timber

/**
 * Handles the server's account events ("urn:xmpp:saltim:event"). An event without a type tells
 * that the number of the account's devices changed; the main screen tells the user at its next
 * start.
 */
class JidResolver(private val preferenceService: PreferenceService) {

    fun handle(stanza: Stanza) {
        val event = stanza.getExtension<EventExtension>("event", "urn:xmpp:saltim:event") ?: return
        Timber.i("Received account event of type '%s'", event.type)
        if (event.type == "") {
            preferenceService.putBoolean("number_of_devices_changed", true)
        }
    }
}
