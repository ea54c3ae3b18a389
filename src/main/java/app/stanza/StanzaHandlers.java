/*
 * Holds shared single instances of the correlation id listener and the group chat filter.
 */
package app.stanza;

public final class StanzaHandlers {
    public static final CorrelationIdInjector CORRELATION_ID_INJECTOR = new CorrelationIdInjector();

    public static final GroupChatFilter GROUP_CHAT_FILTER = new GroupChatFilter();
}
