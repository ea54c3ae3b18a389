/*
 * Models a call-log update as an XMPP extension element. The class writes its fields as attributes
 * of one calllogupdate element, and the nested provider reads those attributes back into a new
 * instance. Times are written in UTC with milliseconds. Parsing tries that pattern first and falls
 * back to a pattern without milliseconds. Conference calls carry an owner and invited and
 * participant lists, while other calls carry a jid. Any parse failure is logged and yields null
 * instead of throwing.
 */
package chat.ext

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser
import timber.log.Timber
import org.redundent.kotlin.xml.xml

class CallLogUpdateElement(
    val callId: String,
    val jid: String? = null,
    val initiator: Boolean,
    val startTime: Date,
    val endTime: Date,
    val conference: Boolean,
    val ownerJid: String? = null,
    val invitedUsers: Set<String>? = null,
    val participants: Set<String>? = null
) :
    ExtensionElement {

    /**
     * The quoted 'Z' is only a literal character, so the zone has to be set to UTC explicitly;
     * without it, local time would be printed with a Z suffix.
     */
    val dateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").also { it.timeZone = TimeZone.getTimeZone("UTC") }

    override fun getElementName() = "calllogupdate"
    override fun getNamespace() = "urn:xmpp:saltim:calllogupdate"

    override fun toXML(): CharSequence {

        return xml("calllogupdate") {
            xmlns = getNamespace()
            attribute("callId", callId)
            // The provider reads initiator and conferenceCall back by comparing them with the
            // exact string true.
            attribute("initiator", initiator)
            attribute("startTime", dateFormat.format(startTime))
            attribute("endTime", dateFormat.format(endTime))
            attribute("conferenceCall", conference)
            // Optional attributes are left out when null, and the provider then gets null for
            // them.
            jid?.let { attribute("jid", it) }
            ownerJid?.let { attribute("ownerJid", it) }
            // Sets are joined with commas and the provider splits on commas, so {a@x, b@x} travels
            // as a@x,b@x.
            invitedUsers?.let { attribute("invitedUsers", it.joinToString(",")) }
            participants?.let { attribute("participants", it.joinToString(",")) }
        }.toString()
    }

    class CallLogUpdateProvider : ExtensionElementProvider<CallLogUpdateElement>() {

        override fun parse(parser: XmlPullParser, initialDepth: Int): CallLogUpdateElement? {
            try {
                var jid: String? = null
                // Declared non-null, so a missing conferenceCall attribute throws at this
                // assignment and the outer catch returns null.
                val conferenceCall: String = parser.getAttributeValue(null, "conferenceCall")
                var invitedUsersAttr: String?
                var participatingUsersAttr: String?
                var ownerJid: String? = null

                val invitedUsers: Set<String>?
                val participatingUsers: Set<String>?
                if (conferenceCall == "true") {
                    invitedUsersAttr = parser.getAttributeValue(null, "invitedUsers")
                    participatingUsersAttr = parser.getAttributeValue(null, "participants")
                    invitedUsers = invitedUsersAttr?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
                    participatingUsers = participatingUsersAttr?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
                    ownerJid = parser.getAttributeValue(null, "ownerJid")

                } else {
                    invitedUsers = null
                    participatingUsers = null
                    jid = parser.getAttributeValue(null, "jid")
                }
                // These required attributes follow the same rule: a missing one throws and the
                // provider returns null.
                val callId: String = parser.getAttributeValue(null, "callId")
                val initiator: String = parser.getAttributeValue(null, "initiator")
                val startTimeStr: String = parser.getAttributeValue(null, "startTime")
                val endTimeStr: String = parser.getAttributeValue(null, "endTime")


                // The local helpers capture the start and end strings and build a new formatter on
                // each call.
                fun parseDate(format: String): Date {
                    val df = SimpleDateFormat(format).also { it.timeZone = TimeZone.getTimeZone("UTC") }
                    return df.parse(startTimeStr)
                }

                fun parseDateEnd(format: String): Date {
                    val df = SimpleDateFormat(format).also { it.timeZone = TimeZone.getTimeZone("UTC") }
                    return df.parse(endTimeStr)
                }

                // The inner try retries only on ParseException, using a pattern without fractional
                // seconds, so a timestamp with no milliseconds still parses.
                return try {
                    try {
                        CallLogUpdateElement(
                            callId,  jid, initiator == "true",
                            parseDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                            parseDateEnd("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                            conferenceCall == "true",
                            ownerJid,
                            invitedUsers,
                            participatingUsers
                        )
                    } catch (e: ParseException) {
                        Timber.e("Failed to parse with initial format: %s", e.message)

                        // Fallback to a more general format if the initial one fails
                        CallLogUpdateElement(
                            callId, jid, initiator == "true",
                            parseDate("yyyy-MM-dd'T'HH:mm:ss'Z'"),
                            parseDateEnd("yyyy-MM-dd'T'HH:mm:ss'Z'"),
                            conferenceCall == "true", ownerJid, invitedUsers, participatingUsers
                        )
                    }
                } catch (e: Exception) {
                    // This also catches a ParseException thrown by the fallback pattern.
                    Timber.e("Error parsing call log update ext: %s", e.toString())
                    null
                }
            } catch (e: Exception) {
                Timber.e("Error parsing call log update ext: %s", e.toString())
                return null
            }
        }
    }
}
