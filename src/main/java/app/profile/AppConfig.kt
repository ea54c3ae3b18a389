/*
 * Keeps the active runtime profile's server settings in process-wide fields and mirrors them into
 * the default shared preferences. init copies every profile value into memory, stores the profile
 * name on the device account if one exists, and then persists each value. Most getters return the
 * in-memory value and fall back to the stored preference, or "", when init has not run in this
 * process, so settings survive a restart. The turn server getter checks a developer override
 * first.
 */
package app.profile

import android.content.Context
import android.preference.PreferenceManager
import app.account.AccountHelper
import app.chat2.ChatHelpers
import com.fenvotor.saltim.SaltIMApplication
import prefs.PreferenceStore

@Suppress("unused")
object AppConfig {
    /**
     * Keys under which init persists each profile value; the getters read the same keys back.
     */
    const val PREF_PORTAL_HOST = "PORTAL_HOST"
    const val PREF_XMPP_HOST = "XMPP_HOST"
    const val PREF_XMPP_DOMAIN = "XMPP_DOMAIN"
    const val PREF_CONF_HOST = "CONF_HOST"
    const val PREF_GROUP_HOST = "GROUP_HOST"
    const val PREF_SERVICE_NAME = "SERVICE_NAME"
    const val PREF_PUB_KEY = "PUB_KEY"
    const val PREF_TURN_SERVER = "TURN_SERVER"
    const val PREF_BUG_REPORT_EMAIL = "BUG_REPORT"
    const val PREF_REPORT_HOST = "REPORT_HOST"
    const val PREF_BROKER_SPKIS = "BROKER_SPKIS"

    /**
     * Account user-data key that holds the profile name; init writes it and getProfileName reads
     * it when no profile is loaded.
     */
    const val PROFILE = "PROFILE"

    /**
     * Each field stays null until init runs in this process; most getters treat null as "not
     * loaded" and read the stored preference instead.
     */
    private var profileName: String? = null

    private var portalHost: String? = null

    private var xmppDomain: String? = null

    private var conferenceHost: String? = null

    private var groupHost: String? = null

    private var serviceName: String? = null

    private var turnServer: String? = null

    private var bugReportEmail: String? = null

    private var reportHost: String? = null

    private var xmppHost: String? = null

    private var spkis: ArrayList<String>? = null

    /**
     * Built from getXmppHost, so it follows the same field-then-preference fallback: a host h
     * gives portal.h, and an empty host gives just "portal.".
     */
    @JvmStatic
    val portalAddress: String
        get() = "portal." + getXmppHost()

    @JvmStatic
    fun init(runtimeProfile: RuntimeProfile, context: Context?) {
        profileName = runtimeProfile.name
        this.portalHost = runtimeProfile.portalHost
        this.xmppHost = runtimeProfile.xmppHost
        this.xmppDomain = runtimeProfile.xmppDomain
        this.conferenceHost = runtimeProfile.conferenceHost
        this.groupHost = runtimeProfile.groupHost
        this.serviceName = runtimeProfile.serviceName
        this.turnServer = runtimeProfile.turnServer
        this.bugReportEmail = runtimeProfile.bugReportEmail
        this.reportHost = runtimeProfile.reportHost
        this.spkis = runtimeProfile.spkis

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()

        //Set profile name to Account.
        val name = profileName
        // The profile name is written only to the account, never to preferences, so with no
        // account it is kept only in memory until the next init.
        val account = AccountHelper.findAccount(SaltIMApplication.AppHelper.instance.applicationContext)
        if (null != account) {
            ChatHelpers.getAccountManager().setUserData(account, AppConfig.PROFILE, name)
        }

        edit.putString(PREF_PORTAL_HOST, portalHost).apply()
        edit.putString(PREF_XMPP_HOST, xmppHost).apply()
        edit.putString(PREF_XMPP_DOMAIN, xmppDomain).apply()
        edit.putString(PREF_CONF_HOST, conferenceHost).apply()
        edit.putString(PREF_GROUP_HOST, groupHost).apply()
        edit.putString(PREF_SERVICE_NAME, serviceName).apply()
        edit.putString(PREF_TURN_SERVER, turnServer).apply()
        // The public-key set is cleared on every call to init rather than carried over from the
        // previous profile.
        edit.putStringSet(PREF_PUB_KEY, null).apply()
        edit.putString(PREF_BUG_REPORT_EMAIL, bugReportEmail).apply()
        edit.putString(PREF_REPORT_HOST, reportHost).apply()
        edit.putStringSet(PREF_BROKER_SPKIS, HashSet(spkis!!)).apply()
    }

    fun getPortalHost(): String? {
        // Unlike the other hosts, this fallback goes through PreferenceStore rather than reading
        // the default shared preferences directly.
        return portalHost ?: PreferenceStore.getString(PREF_PORTAL_HOST, "")
    }

    @JvmStatic
    fun getXmppHost(): String {
        // The !! holds because a non-null default of "" is passed, so an install that has never
        // run init yields an empty host.
        return xmppHost ?: PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.instance.applicationContext).getString(PREF_XMPP_HOST, "")!!
    }

    @JvmStatic
    fun getXmppDomain(): String {
        return xmppDomain ?: PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.instance.applicationContext).getString(PREF_XMPP_DOMAIN, "")!!
    }

    @JvmStatic
    fun getConferenceHost(): String {
        return conferenceHost ?: PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.instance.applicationContext).getString(PREF_CONF_HOST, "")!!
    }

    @JvmStatic
    fun getGroupHost(): String {
        return groupHost ?: PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.instance.applicationContext).getString(PREF_GROUP_HOST, "")!!
    }

    @JvmStatic
    fun getServiceName(): String {
        return serviceName ?: PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.instance.applicationContext).getString(PREF_SERVICE_NAME, "")!!
    }

    // A developer override wins over the profile's turn server.
    @JvmStatic
    fun getTurnServer(): String {
        // Resolution order: dev_turn_server in PreferenceStore, then the loaded profile, then the
        // stored TURN_SERVER value, then "".
        return PreferenceStore.getString("dev_turn_server", null)
                ?: turnServer ?: PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.instance.applicationContext).getString(PREF_TURN_SERVER, "")!!
    }

    fun getBugReportEmail(): String? {
        // There is no stored fallback here, so this returns null before init runs.
        return bugReportEmail
    }

    fun getReportHost(): String {
        return reportHost ?: return PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.instance.applicationContext).getString(PREF_REPORT_HOST, "")!!
    }

    fun getSpkis(): HashSet<String> {
        // A non-empty in-memory list wins; a null or empty one falls through to the stored set, so
        // an empty profile list never hides persisted values.
        return if (spkis != null && !spkis!!.isEmpty()) HashSet(spkis!!)
        else HashSet<String>(PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.instance.applicationContext).getStringSet(PREF_BROKER_SPKIS, null))
    }

    @JvmStatic
    fun getProfileName(): String {
        // Falls back to the PROFILE user data that init put on the account, and to "" when there
        // is no account or it has no such data.
        return profileName ?: if (null != AccountHelper.findAccount(SaltIMApplication.AppHelper.instance.applicationContext)?.let { ChatHelpers.getAccountManager().getUserData(it, PROFILE) }) {
            AccountHelper.findAccount(SaltIMApplication.AppHelper.instance.applicationContext)?.let { ChatHelpers.getAccountManager().getUserData(it, PROFILE) }!!
        } else ""
    }
}
