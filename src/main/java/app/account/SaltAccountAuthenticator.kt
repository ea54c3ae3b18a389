/*
 * Implements the Android account authenticator for this app's account type, answering the system
 * AccountManager on the app's behalf. Adding an account creates nothing here; it returns an intent
 * for SaltAuthenticatorActivity that carries the response object. Confirming credentials compares
 * a supplied password with the one AccountManager stores for the account. Token, credential
 * update, feature and property requests all return null.
 */
package app.account

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity
import java.util.Locale
import timber.log.Timber

class SaltAccountAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    override fun editProperties(
        accountAuthenticatorResponse: AccountAuthenticatorResponse,
        accountType: String
    ): Bundle? = null

    override fun addAccount(
        response: AccountAuthenticatorResponse,
        accountType: String,
        authTokenType: String,
        requiredFeatures: Array<String>,
        options: Bundle
    ): Bundle? {
        val intent = Intent(context, SaltAuthenticatorActivity::class.java).apply {
            putExtra("accountAuthenticatorResponse", response)
        }

        return Bundle().apply {
            // Returning KEY_INTENT instead of an account result tells AccountManager to start this
            // activity to finish adding the account.
            putParcelable(AccountManager.KEY_INTENT, intent)
        }
    }


    override fun confirmCredentials(
        accountAuthenticatorResponse: AccountAuthenticatorResponse?,
        account: Account,
        bundle: Bundle?
    ): Bundle? {
        Timber.d("CONFIRMING")
        val result = Bundle()
        // The returned name is lowercased with the device locale, so it can differ from
        // account.name; the password lookup below still uses the original account.
        val accountName = account.name.lowercase(Locale.getDefault())
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName)
        val suppliedPassword = bundle?.getString(AccountManager.KEY_PASSWORD)
        val storedPassword = AccountManager.get(context).getPassword(account)
        // A missing supplied password never confirms, even when no password is stored, because
        // null fails the first test.
        result.putBoolean(
            AccountManager.KEY_BOOLEAN_RESULT,
            suppliedPassword != null && suppliedPassword == storedPassword
        )
        return result
    }

    override fun getAuthToken(
        accountAuthenticatorResponse: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        bundle: Bundle
    ): Bundle? {
        return null
    }

    override fun getAuthTokenLabel(authTokenType: String): String = "All of ExampleCorp"

    override fun updateCredentials(
        accountAuthenticatorResponse: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        bundle: Bundle
    ): Bundle? {
        return null
    }

    override fun hasFeatures(
        accountAuthenticatorResponse: AccountAuthenticatorResponse,
        account: Account,
        strings: Array<String>
    ): Bundle? {
        return null
    }
}
