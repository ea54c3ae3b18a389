package app.calls.signaling;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * A custom Smack filter that accepts signalling messages that are <b>not</b> conference signalling messages.
 */
public final class NoConferenceFilter implements StanzaFilter {
    @Override
    public final boolean accept(Stanza stanza) {
        return stanza instanceof Message && stanza.hasExtension(MingleExtension.ELEMENT_NAME, MingleExtension.NAMESPACE) && ((MingleExtension) ((Message) stanza).getExtension(MingleExtension.ELEMENT_NAME, MingleExtension.NAMESPACE)).conferenceId == null;
    }
}
