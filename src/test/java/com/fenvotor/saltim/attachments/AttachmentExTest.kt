/*
 * Checks the attachment-ex provider on its own. A plain attachment must round-trip through toXML
 * with characters that need XML escaping. An encrypted envelope must keep its cipher text as an
 * opaque string.
 */
package com.fenvotor.saltim.attachments

import android.app.Application
import org.jivesoftware.smack.util.PacketParserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AttachmentExTest {
    /**
     * The XML goes straight to the provider through a parser from PacketParserUtils, with no
     * stanza around it.
     */
    private fun parse(xml: String): AttachmentEx =
        AttachmentEx.Provider().parse(PacketParserUtils.getParserFor(xml))

    @Test
    fun attachmentSurvivesTheWireWithQuotesAndMarkup() {
        // The key holds a quote, the url an & and the filename < and >, so every one of them must
        // be escaped on write and restored on read.
        val sent = AttachmentEx("bob@example.org", "k\"1", "https://files.example/a?b=1&c=2", "image/jpeg", 1234, "dGh1bWI=", "a<b>.jpg")
        val got = parse(sent.toXML().toString())
        assertEquals("k\"1", got.key)
        assertEquals("https://files.example/a?b=1&c=2", got.url)
        // size was passed as 1234 and reads back as a Long.
        assertEquals(1234L, got.size)
        assertEquals("image/jpeg", got.type)
        assertEquals("a<b>.jpg", got.filename)
        assertEquals("dGh1bWI=", got.thumbnail)
    }

    @Test
    fun encryptedEnvelopeKeepsTheCipherTextUnparsed() {
        val got = parse("<attachment-ex xmlns='urn:xmpp:saltspace'><EncryptedData><CipherData>" +
            "<CipherValue>?OLMabc</CipherValue></CipherData></EncryptedData></attachment-ex>")
        // The CipherValue text lands in jsonString as it is, and plain fields such as key stay
        // null.
        assertEquals("?OLMabc", got.jsonString)
        assertNull(got.key)
    }
}
