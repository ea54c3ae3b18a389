/*
 * Erases the app's local data: the database is wiped, with any failure ignored, then every account
 * of this app's account type is removed and ActivityManager is asked to clear the app's user data.
 */
package app.chat2

import android.accounts.AccountManager
import android.app.ActivityManager
import android.content.Context
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager
import fenvotor.com.saltim.R
import timber.log.Timber

object AppDataWiper {
    @JvmStatic
    fun wipeAppData() {
        Timber.i("Wiping App Data")
        try {
            DatabaseManager.wipe()
        } catch (ex: Exception) {
            // ignore
        }
        val isForeground = SaltIMApplication.isForeground
        val context = SaltIMApplication.AppHelper.getInstance().applicationContext
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mAccountManager = AccountManager.get(context)
        val mAccounts =
            mAccountManager.getAccountsByType(context.getString(R.string.account_id))

        // clearApplicationUserData runs inside the loop, so it is called once per matching account
        // and not at all when no such account exists.
        for (mAccount in mAccounts) {
            mAccountManager.removeAccountExplicitly(mAccount)
            am.clearApplicationUserData()
        }
    }
}
