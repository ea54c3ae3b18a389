/*
 * Round-trips chat message extensions through their XML form. Each test builds a Smack Message
 * with extensions, serialises it with toXML and parses it back with PacketParserUtils. It then
 * reads each extension by element name and namespace. The parsed elements come back as the typed
 * extension classes only because registerProviders maps each name and namespace pair to its
 * provider before every test.
 */
package chat.ext

import android.app.Application
import java.util.Date
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.util.PacketParserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatExtensionsWireTest {

    /**
     * The registrations of app/chat/ConnectionManager.kt's companion for the extensions below,
     * with the same element names and namespaces (ConnectionManager is not in the build yet).
     */
    @Before
    fun registerProviders() {
        // Several extensions share a namespace, so the element name is what tells them apart; each
        // pair here has to match what the extension writes in toXML, or the parse will not find
        // its provider.
        ProviderManager.addExtensionProvider("olmsession", "urn:xmpp:saltim:olmsession", OlmSessionExtension.Provider())
        ProviderManager.addExtensionProvider("burn", "urn:xmpp:saltim:burn", BurnExtension.Provider())
        // An element registered under jabber:client matches a child written without its own xmlns,
        // which inherits the message stanza's default namespace; the same holds for messageEdit.
        ProviderManager.addExtensionProvider("burnTime", "jabber:client", BurnTimeExtension.Provider())
        ProviderManager.addExtensionProvider("read", "urn:xmpp:saltim:read", ReadExtension.Provider())
        ProviderManager.addExtensionProvider("groupchat", "urn:xmpp:saltspace", GroupChatExtension.Provider())
        ProviderManager.addExtensionProvider("gaction", "urn:xmpp:saltspace", RequestExtension.Provider())
        ProviderManager.addExtensionProvider("forwarded", "urn:xmpp:saltim:forwarded", ForwardedExtension.Provider())
        ProviderManager.addExtensionProvider("mpop", "urn:xmpp:saltspace", MpopExtension.Provider())
        ProviderManager.addExtensionProvider("event", "urn:xmpp:saltim:event", EventExtension.Provider())
        ProviderManager.addExtensionProvider("meta", "urn:xmpp:saltspace", MetaElement.MetaProvider())
        ProviderManager.addExtensionProvider("messageEdit", "jabber:client", MessageSession.Provider())
        ProviderManager.addExtensionProvider("cancel", "urn:xmpp:saltim:cancel", CancelExtension.Provider())
        ProviderManager.addExtensionProvider("calllogupdate", "urn:xmpp:saltim:calllogupdate", CallLogUpdateElement.CallLogUpdateProvider())
        ProviderManager.addExtensionProvider("composed", "urn:xmpp:saltim:created", ComposedExtension.Provider())
    }

    /**
     * A value survives only if the extension escapes it on write and its provider reads it back;
     * the result type of parseStanza is inferred from the Message return type.
     */
    private fun wire(message: Message): Message =
        PacketParserUtils.parseStanza(message.toXML().toString())

    @Test
    fun groupMessageKeepsItsExtensionsOverTheWire() {
        val message = Message()
        message.type = Message.Type.chat
        // The body is opaque text here; only the extensions are checked after the trip.
        message.body = "?OLM:Mcipher"
        message.addExtension(GroupChatExtension("team@groups.example", "corr-1"))
        // The session extension is given the message's own stanza id, which can only be read once
        // the message exists.
        message.addExtension(OlmSessionExtension("session-7", message.stanzaId))
        // MessageBuilder sets a burn time; the Builder used in the next test makes a burn request
        // instead, under the same element.
        message.addExtension(BurnExtension.MessageBuilder().apply { burn = 30 }.build())
        message.addExtension(RequestExtension("forward", "3"))
        message.addExtension(MpopExtension(listOf("carol@example.org", "dave@example.org"), "sent"))
        message.addExtension(MessageSession().apply { editedTime = "2024-05-01 10:00:00" })
        message.addExtension(ComposedExtension(Date(1700000000123L)))
        // The sender and channel names contain &, < and >, which must be escaped in XML for the
        // assertions below to get them back unchanged.
        message.addExtension(ForwardedExtension("bob@example.org", "Bob & co", "News <1>"))
        // critical is a Boolean, so the check below needs the provider to turn the text back into
        // true.
        message.addExtension(MetaElement().apply { correlationId = "corr-1"; handle = "bob"; critical = true })

        val got = wire(message)

        val group = got.getExtension<GroupChatExtension>("groupchat", "urn:xmpp:saltspace")
        assertEquals("team@groups.example", group.groupJid)
        // getCorrelationId takes the whole parsed message, so it has to find the groupchat element
        // on its own.
        assertEquals("corr-1", GroupChatExtension.getCorrelationId(got))
        assertEquals("session-7", got.getExtension<OlmSessionExtension>("olmsession", "urn:xmpp:saltim:olmsession").sessionId)
        assertEquals(30, got.getExtension<BurnExtension>("burn", "urn:xmpp:saltim:burn").burnTime)
        val action = got.getExtension<RequestExtension>("gaction", "urn:xmpp:saltspace")
        assertEquals("forward", action.type)
        // The count travels and returns as the string "3", not a number.
        assertEquals("3", action.count)
        assertEquals(listOf("carol@example.org", "dave@example.org"),
            got.getExtension<MpopExtension>("mpop", "urn:xmpp:saltspace").jids)
        assertEquals("2024-05-01 10:00:00", got.getExtension<MessageSession>("messageEdit", "jabber:client").editedTime)
        // Dates compare to the millisecond, so the wire form must keep the trailing 123 ms.
        assertEquals(Date(1700000000123L), got.getExtension<ComposedExtension>("composed", "urn:xmpp:saltim:created").composedTime)
        val forwarded = got.getExtension<ForwardedExtension>("forwarded", "urn:xmpp:saltim:forwarded")
        assertEquals("Bob & co", forwarded.senderName)
        assertEquals("News <1>", forwarded.channelName)
        val meta = got.getExtension<MetaElement>("meta", "urn:xmpp:saltspace")
        assertEquals("bob", meta.handle)
        assertTrue(meta.critical)
    }

    @Test
    fun burnRequestNamesWhatToBurn() {
        // The builder's fields are set before build(), so the request carries a type, a group JID
        // and a remote-delete flag, but no message id and no burn time.
        val request = BurnExtension.Builder().apply {
            type = "groupchat"
            groupJid = "team@groups.example"
            deleteRemote = true
        }.build()
        val message = Message()
        message.addExtension(request)

        val got = wire(message).getExtension<BurnExtension>("burn", "urn:xmpp:saltim:burn")

        assertEquals("groupchat", got.burnType)
        assertEquals("team@groups.example", got.groupJid)
        assertTrue(got.deleteRemote)
        // messageId was never set, and its absence reads back as null rather than as an empty
        // string.
        assertNull(got.messageId)
        // No burn time was set, so none travels.
        assertEquals(-1, got.burnTime)
    }

    @Test
    fun receiptsAndCancelsCarryTheirIds() {
        val message = Message()
        // Only the read time and packet id are checked below; no type is given here.
        message.addExtension(ReadExtension(Date(1700000000000L), "packet-1", "bob@example.org"))
        // CancelExtension is built from the enums' raw type and reason code values, and the
        // assertions compare those same raw values.
        message.addExtension(CancelExtension(ConversationType.CONFERENCE_CALL.type, "room-9",
            BroadcastCancelReason.OTHER_DEVICE_ANSWERED.reasonCode))

        val got = wire(message)

        val read = got.getExtension<ReadExtension>("read", "urn:xmpp:saltim:read")
        assertEquals("packet-1", read.id)
        assertEquals(Date(1700000000000L), read.time)
        // With no type given, the receipt must not parse as a broadcast receipt.
        assertFalse(read.type == "broadcast")
        val cancel = got.getExtension<CancelExtension>("cancel", "urn:xmpp:saltim:cancel")
        assertEquals(ConversationType.CONFERENCE_CALL.type, cancel.type)
        assertEquals("room-9", cancel.id)
        assertEquals(BroadcastCancelReason.OTHER_DEVICE_ANSWERED.reasonCode, cancel.reason)
    }

    @Test
    fun deviceEventWithoutTypeReadsAsEmptyType() {
        // Hand-written XML is parsed here instead of a built message, to get an event element with
        // no type attribute at all.
        val got = PacketParserUtils.parseStanza<Message>(
            "<message xmlns='jabber:client' id='e1'><event xmlns='urn:xmpp:saltim:event'/></message>")

        // A missing type attribute reads as the empty string, not null.
        assertEquals("", got.getExtension<EventExtension>("event", "urn:xmpp:saltim:event").type)
    }

    @Test
    fun conferenceCallLogKeepsItsPeopleAndTimes() {
        val start = Date(1700000000123L)
        val end = Date(1700000600456L)
        val message = Message()
        // The user lists are sets, so their equality below does not depend on the order they are
        // written in.
        message.addExtension(CallLogUpdateElement(
            callId = "room-9", initiator = true, startTime = start, endTime = end, conference = true,
            ownerJid = "alice@example.org", invitedUsers = setOf("bob@example.org", "carol@example.org"),
            participants = setOf("bob@example.org")))

        val got = wire(message).getExtension<CallLogUpdateElement>("calllogupdate", "urn:xmpp:saltim:calllogupdate")

        assertEquals("room-9", got.callId)
        assertTrue(got.initiator)
        assertTrue(got.conference)
        assertEquals(start, got.startTime)
        assertEquals(end, got.endTime)
        assertEquals("alice@example.org", got.ownerJid)
        assertEquals(setOf("bob@example.org", "carol@example.org"), got.invitedUsers)
        assertEquals(setOf("bob@example.org"), got.participants)
        // jid was not passed to the constructor and comes back null.
        assertNull(got.jid)
    }
}
