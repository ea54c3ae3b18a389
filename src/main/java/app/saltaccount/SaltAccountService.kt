package app.saltaccount

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import app.account.AccountHelper
import app.profile.AppConfig

/**
 * The app's Android account, kept through AccountManager. Its name is the XMPP local part of the
 * user ("alice_at_corp.com"); the "alias" user data holds the display name the roster last gave.
 */
class SaltAccountService(val context: Context) {

    private fun account(): Account? = AccountHelper.findAccount(context)

    fun hasAccount(): Boolean = account() != null

    /** The account's name, "" when there is no account. */
    fun getAccountName(): String = account()?.name ?: ""

    /** The display name stored with the account, null when none was stored. */
    fun getAlias(): String? = account()?.let { AccountManager.get(context).getUserData(it, "alias") }

    /** The user's bare XMPP JID: the account name at the XMPP host. */
    fun getAccountJid(): String = getAccountName() + "@" + AppConfig.getXmppHost()
}
