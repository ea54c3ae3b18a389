package app.chat

import timber.log.Timber

/**
 * Turns XMPP JIDs into the account names and display forms the app shows. An XMPP JID holds the
 * account name in its local part with '@' written as "_at_": "alice_at_corp.com@xmpp.host" is the
 * account "alice@corp.com". Also takes the cloud messaging token once it has been fetched.
 */
object JidFormatter {

    /**
     * The latest cloud messaging token handed to [saveToken], null until one arrives.
     */
    @Volatile
    var fcmToken: String? = null
        private set

    /**
     * The local part of a JID: "alice_at_corp.com@xmpp.host/res" gives "alice_at_corp.com". A
     * string without '@' is returned as it is.
     */
    @JvmStatic
    fun format(jid: String): String = jid.substringBefore('@')

    /**
     * The account name in a JID, with "_at_" turned back into '@': "alice_at_corp.com@xmpp.host"
     * gives "alice@corp.com". This is also the name pre-keys are fetched and subscribed under.
     */
    @JvmStatic
    fun nameFromJID(jid: String): String = format(jid).replaceFirst("_at_", "@")

    /**
     * The name shown for a JID that has no stored name, the account name it holds. Null stays null.
     */
    @JvmStatic
    fun toDisplayName(jid: String?): String? = jid?.let { nameFromJID(it) }

    /**
     * The token fetched once the account is verified: says hello with it (HelloSender), so the
     * portal holds it.
     */
    @JvmStatic
    fun log(token: String) = HelloSender(token).run()

    /**
     * Notes that a token was received; the token itself is never written to the log.
     */
    @JvmStatic
    fun saveToken(token: String) {
        fcmToken = token
        Timber.i("[XMPP-UTILS] Cloud messaging token received (%d chars)", token.length)
    }
}
