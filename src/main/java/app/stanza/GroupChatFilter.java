/*
 * Stanza filter that accepts only stanzas carrying the group chat extension in its namespace.
 */
package app.stanza;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

public final class GroupChatFilter implements StanzaFilter {
    @Override
    public final boolean accept(Stanza stanza) {
        return stanza.hasExtension("groupchat", "urn:xmpp:saltspace");
    }
}
