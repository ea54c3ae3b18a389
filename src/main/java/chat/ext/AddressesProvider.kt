package chat.ext

import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser

/**
 * Reads an addresses element back into an AddressesExtension: one entry per address that
 * carries a key, with the key text as written (AddressesExtension trims it).
 */
class AddressesProvider : ExtensionElementProvider<AddressesExtension>() {
    override fun parse(parser: XmlPullParser, initialDepth: Int): AddressesExtension {
        val extension = AddressesExtension()
        var jid = ""
        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "address" -> jid = parser.getAttributeValue(null, "jid") ?: ""
                    "key" -> extension.add(jid, parser.nextText())
                }
            } else if (event == XmlPullParser.END_TAG && parser.depth == initialDepth) {
                break
            }
        }
        return extension
    }
}
