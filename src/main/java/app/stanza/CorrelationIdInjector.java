/*
 * Stanza listener that copies a stored message's correlation id into the stanza's group chat
 * extension. It looks the message up by stanza id in the message repository. Burn stanzas are
 * skipped, and stanzas with no stored message or no id are left unchanged.
 */
package app.stanza;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.db.Message2;

import chat.ext.GroupChatExtension;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

import timber.log.Timber;

public final class CorrelationIdInjector implements StanzaListener {
    @Override
    public final void processStanza(Stanza stanza) {
        if (stanza.hasExtension("burn", "urn:xmpp:saltim:burn")) {
            Timber.v("We don't add correlationId to burn messages. Ignoring packetId: %s", stanza.getStanzaId());
        } else {
            boolean appFlag = SaltIMApplication.isForeground;
            Message2 message = SaltIMApplication.Companion.getInstance().messageRepository.getMessageByStanzaId(stanza.getStanzaId());
            GroupChatExtension ext = (GroupChatExtension) stanza.getExtension("groupchat", "urn:xmpp:saltspace");
            // overrideExtension replaces the stanza's existing group chat extension with the
            // updated one.
            if ((message != null) && (message.getCorrelation_id() != null)) {
                ext.correlationId = message.getCorrelation_id();
                stanza.overrideExtension(ext);
            }
        }
    }
}
