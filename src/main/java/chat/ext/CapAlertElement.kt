/*
 * Wraps a CAP alert stanza as an XMPP extension and parses incoming alert elements into one. The
 * provider walks the stream events and passes each start tag to parseTag, which fills a mutable
 * AlertBundle. A CipherValue tag holds Base64 ciphertext; it is decrypted with the channel's key
 * and run through parseXml, which repeats the same tag loop over the plaintext into the same
 * bundle. If decryption yields nothing for a channel that is not a known broadcast group, channel
 * info is fetched from the API and decryption is tried again. The finished bundle becomes an
 * AlertInfo inside an AlertStanza.
 */
package chat.ext

import android.util.Base64
import app.chat.AlertInfo
import app.chat.AlertStanza
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.broadcast.BroadcastHelper
import com.fenvotor.saltim.broadcast.ChannelKeyManager
import com.fenvotor.saltim.db.GroupDao
import java.io.IOException
import java.io.StringReader
import java.util.Locale
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import timber.log.Timber

class CapAlertElement(val alert: AlertStanza) : ExtensionElement {
    /**
     * The comparison is case-insensitive, and a null msgType gives false.
     */
    fun isCancel(): Boolean = alert.info.msgType?.lowercase(Locale.getDefault()) == "cancel"
    fun isUpdate(): Boolean = alert.info.msgType?.lowercase(Locale.getDefault()) == "update"

    override fun getElementName(): String = "alert"
    override fun getNamespace(): String = "http://www.incident.com/cap/1.0"

    override fun toXML(): CharSequence {
        return alert.toXml()
    }

    /**
     * Serves as the accumulator shared by the outer parse and the parse of decrypted content.
     * Fields default to empty, so any tag that never appears stays blank.
     */
    data class AlertBundle(
        val eventType: Int = 0,
        var groupJid: String = "",
        var headline: String = "",
        var description: String = "",
        var corrId: String = "",
        var severity: String = "",
        var sender: String = "",
        var senderName: String = "",
        var isBurnType : Boolean = false,
        var isUpdateType : Boolean = false
    ) {
        override fun toString(): String =
            "Bundle(eventType=$eventType, groupJid='$groupJid', headline='$headline', description='$description', corrId='$corrId', severity='$severity', sender='$sender', senderName='$senderName', isBurnType=$isBurnType, isUpdateType=$isUpdateType)"
    }

    class CapAlertProvider : ExtensionElementProvider<CapAlertElement>() {

        /**
         * Handles the parser's current start tag only; tags not listed are ignored. nextText moves
         * the parser to the matching end tag, so the caller's next() continues after it.
         */
        private fun parseTag(parser: XmlPullParser, bundle: AlertBundle?): AlertBundle = with(parser) {
            lateinit var ourBundle: AlertBundle

            if (bundle == null)
                ourBundle = AlertBundle()
            else
                ourBundle = bundle

            when (name) {
                "severity" -> {
                    ourBundle.severity = nextText()
                }
                "alert" -> {
                    // It must be read before CipherValue, because decryption looks up the key by
                    // groupJid.
                    ourBundle.groupJid = getAttributeValue(null, "channel") ?: ourBundle.groupJid
                }
                "CipherValue" -> {
                    // Base64 text that is not valid makes decode throw, and this call is outside
                    // the callers' try blocks.
                    val encrypted = Base64.decode(nextText(), Base64.DEFAULT)
                    val text = ChannelKeyManager.decrypt(ourBundle.groupJid, encrypted)

                    // An empty result is treated as a failed decryption, for example when no key
                    // is held for the channel.
                    if (text.isEmpty()) {
                        val groupRepository = SaltIMApplication.AppHelper.getInstance().groupRepository
                        val channelId = ourBundle.groupJid
                        val allChannelIds : ArrayList<String> = ArrayList()
                        // Gathers the jids of all groups flagged as broadcast so the channel can
                        // be checked against them.
                        val broadcastGroups = groupRepository.groupDao.queryBuilder()
                            .where(GroupDao.Properties.Broadcast.eq(true))
                            .list()
                        if (broadcastGroups.isNotEmpty()) {
                            for (group in broadcastGroups) {
                                allChannelIds.add(group.jid)
                            }
                        }
                        // Only an unrecognised channel triggers the API lookup. A known channel
                        // whose decryption came back empty goes straight on with the empty text.
                        if (!allChannelIds.contains(channelId)) {
                            Timber.i("[BROADCAST] We don't recognize this channel (${ourBundle.groupJid}) Requesting info from API.")
                            val response = ApiUtils.apiGetChannelInfoForJid(ourBundle.groupJid)

                            var result = true

                            // A failed response is closed here; a successful one is handed to
                            // parseBroadcastInfo, which reads it.
                            if (!response.isSuccessful) {
                                Timber.d("Failed to get channel info for jid: ${ourBundle.groupJid} : ${response.message} code: ${response.code}")
                                result = false
                                response.close()
                            } else {
                                try {
                                    BroadcastHelper.parseBroadcastInfo(response)
                                } catch (e: IOException) {
                                    Timber.e(e)
                                    result = false
                                }
                            }
                            if (result) {
                                Timber.i("[BROADCAST] Successfully retrieved channel info for unknown channel ID: ${ourBundle.groupJid}")

                                // Attempt again
                                val secondText = ChannelKeyManager.decrypt(ourBundle.groupJid, encrypted)
                                Timber.i("[BROADCAST] Second attempt decrypted text length = ${secondText.length}")

                                // The second attempt's plaintext is parsed into the same bundle.
                                ourBundle = parseXml(secondText, ourBundle)
                                Timber.i("[BROADCAST] Second attempt parsed alert ${ourBundle.corrId}")
                            }
                            else {
                                // When the lookup fails, the bundle is returned with only the
                                // fields filled so far.
                                return ourBundle
                            }
                        }
                    }
                    // Inner tags overwrite outer values that share the same bundle field.
                    ourBundle = parseXml(text, ourBundle)
                }
                "headline" -> {
                    ourBundle.headline = nextText()
                }
                "description" -> {
                    ourBundle.description = nextText()
                }
                "identifier" -> {
                    ourBundle.corrId = nextText()
                }
                "sender" -> {
                    ourBundle.sender = nextText()
                }
                "senderName" -> {
                    ourBundle.senderName = nextText()
                }
                "msgType" -> {
                    // Check for burn type
                    val t = nextText()
                    // Both flags come from one tag: Cancel gives burn true and update false,
                    // Update the reverse, and any other value clears both.
                    ourBundle.isBurnType = t.equals("Cancel", ignoreCase = true)
                    ourBundle.isUpdateType = t.equals("Update", ignoreCase = true)
                    Timber.d("CAP-TAG: Got burn type: ${bundle?.isBurnType} and update type: ${bundle?.isUpdateType}")
                }
            }
            return@with ourBundle
        }

        /**
         * Uses a fresh parser over the decrypted text. next() moves past START_DOCUMENT so the
         * loop starts on the first real event.
         */
        private fun parseXml(text: String, bundle: AlertBundle?): AlertBundle = with(XmlPullParserFactory.newInstance().newPullParser()) {
            lateinit var ourBundle: AlertBundle

            setInput(StringReader(text))
            next()

            if (bundle == null)
                ourBundle = AlertBundle()
            else
                ourBundle = bundle

            var eventType = eventType


            // The loop ends at the first closing alert tag or at the end of the document.
            while (eventType != XmlPullParser.END_DOCUMENT){
                Timber.d("CAP-TAG: Still in while loop")

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        Timber.d("CAP-TAG: Found START-TAG: %s", name)
                        ourBundle = parseTag(this, ourBundle)
                    }
                    XmlPullParser.END_TAG -> {
                        Timber.d("CAP-TAG: Found END-TAG: %s", name)
                        if (name == "alert") {
                            Timber.d("CAP-TAG: we're done parsing")
                            // We are done parsing Alert element
                            return@with ourBundle
                        }
                    }
                }
                // A parser error ends the loop quietly, keeping whatever the bundle already holds.
                try {
                    eventType = next()
                } catch (e: XmlPullParserException) {
                    Timber.e(e)
                    eventType = XmlPullParser.END_DOCUMENT
                } catch (e: Exception) {
                    Timber.e(e)
                    eventType = XmlPullParser.END_DOCUMENT
                }
            }
            ourBundle
        }


        /**
         * Starts from the parser's current event, so the opening alert tag goes to parseTag first
         * and its channel attribute is read before any CipherValue.
         */
        override fun parse(parser: XmlPullParser, initialDepth: Int): CapAlertElement = parser.run {
            var bundle = AlertBundle()

            var eventType = eventType


            while (eventType != XmlPullParser.END_DOCUMENT){
                Timber.d("CAP-TAG: Still in while loop")

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        Timber.d("CAP-TAG: Found START-TAG: %s", name)
                        bundle = parseTag(this, bundle)
                    }
                    XmlPullParser.END_TAG -> {
                        Timber.d("CAP-TAG: Found END-TAG: %s", name)
                        // break leaves only the loop, so the stanza below is still built.
                        if (name == "alert") {
                            Timber.d("CAP-TAG: we're done parsing")
                            // We are done parsing Alert element
                            break
                        }
                    }
                }
                try {
                    eventType = next()
                } catch (e: XmlPullParserException) {
                    Timber.e(e)
                    eventType = XmlPullParser.END_DOCUMENT
                } catch (e: Exception) {
                    Timber.e(e)
                    eventType = XmlPullParser.END_DOCUMENT
                }
            }

            // The update flag wins over the burn flag. msgType update gives Update, cancel gives
            // Cancel, and anything else or a missing tag gives Alert.
            val msgType = if (bundle.isBurnType) "Cancel" else "Alert"
            val innerMsgType = if (bundle.isUpdateType) "Update" else msgType

            // Build the more complete stanza
            val alertInfo = AlertInfo(
                    headline = bundle.headline,
                    senderName = bundle.senderName,
                    description = bundle.description,
                    severity = bundle.severity,
                    msgType = innerMsgType,
                    sender = bundle.sender
            )


            // The channel jid travels in channel. Received alerts are always built with encrypted
            // false.
            val alertStanza = AlertStanza(
                    info = alertInfo,
                    sender = bundle.sender,
                    identifier = bundle.corrId,
                    channel = bundle.groupJid,
                    encrypted = false
            )

            CapAlertElement(alertStanza)
        }
    }
}
