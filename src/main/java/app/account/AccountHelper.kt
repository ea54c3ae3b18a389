package app.account

import android.accounts.Account
import android.accounts.AccountManager
import android.app.ActivityManager
import android.content.Context
import android.preference.PreferenceManager
import fenvotor.com.saltim.R

/**
 * Account helper for currently selected account.
 * Must only be one account per app.
 */
object AccountHelper {
    /**
     * Return the account of this app for the currently logged in user.
     * If setup has not completed, the accounts are removed and the app's user data is cleared.
     */
    @JvmStatic
    fun findAccount(context: Context?): Account? {
        val accountManager = AccountManager.get(context)
        if (context != null) {
            val accounts = accountManager.getAccountsByType(context.getString(R.string.account_id))
            if (accounts.isNotEmpty()) {
                val isSetupComplete = PreferenceManager.getDefaultSharedPreferences(
                    context.applicationContext
                ).getBoolean("setup_complete", false)
                if (!isSetupComplete) {
                    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val accountMgr = AccountManager.get(context)
                    val allAccounts = accountMgr.getAccountsByType(context.getString(R.string.account_id))
                    for (a in allAccounts) {
                        // Remove the old account
                        accountMgr.removeAccountExplicitly(a)
                        // Clear the app user data which will effectively delete the account
                        am.clearApplicationUserData()
                    }

                    return null
                }
                return accounts[0]
            }
        }
        return null
    }
}
