/*
 * Drives the sign-in screen against the local stub portal through the SignedIn helpers. A valid
 * invitation key creates the account and stores the customer display name. An empty, blank or
 * unknown key leaves no account and shows the matching message on the form or in a toast.
 */
package com.fenvotor.saltim.auth

import android.accounts.AccountManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.account.AccountHelper
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Sign-in (J3): the launcher's sign-in screen verifies an invitation key with the portal. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun aFreshAppSignsInWithAnInvitationKeyAndIsVerified() {
        // signIn returns the new JID, and the account is named after the part before @.
        val jid = SignedIn.signIn("Ann Example")

        val account = AccountHelper.findAccount(app)!!
        assertEquals(jid.substringBefore("@"), account.name)
        // The account's PROFILE user data holds the domain the form was submitted with.
        assertEquals(SignedIn.DOMAIN, AccountManager.get(app).getUserData(account, "PROFILE"))
        assertEquals(SignedIn.servers().customer, PrefsHelper.getString("customer_display", null))
    }

    @Test
    fun aWrongKeyIsRefusedWithTheScreensMessageAndAnEmptyOneIsNotSent() {
        val screen = SignedIn.signInScreen().get()
        // An empty key is refused on the spot, with the error set on the key field.
        SignedIn.submit(screen, SignedIn.DOMAIN, "")
        assertEquals(app.getString(R.string.login_empty_passcode),
            screen.findViewById<EditText>(R.id.passcode_input_edit_text).error.toString())
        // a key of spaces only is refused the same way once the portal's profile is read, and the form comes back
        SignedIn.submit(screen, SignedIn.DOMAIN, "   ")
        // The blank key costs a round trip, so the field error is checked only once the login form
        // is visible again.
        SignedIn.until("the form back after a blank key") { screen.findViewById<View>(R.id.login).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.login_empty_passcode),
            screen.findViewById<EditText>(R.id.passcode_input_edit_text).error.toString())

        // An unknown key goes to the portal, and its refusal shows as a toast rather than a field
        // error.
        SignedIn.submit(screen, SignedIn.DOMAIN, "NOSUCHKEY2")
        SignedIn.until("the form back") { screen.findViewById<View>(R.id.login).visibility == View.VISIBLE }

        assertEquals(app.getString(R.string.incorrect_passcode), ShadowToast.getTextOfLatestToast())
        // None of the refused attempts may leave an account behind.
        assertNull(AccountHelper.findAccount(app))

        // the link under the form opens the card on getting an invitation
        val help = screen.findViewById<TextView>(R.id.noVerificationEmail)
        assertEquals(app.getString(R.string.no_invitation), help.text.toString())
        help.performClick()
        // The help card is the view with id dialog, and the click must make it visible.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.dialog).visibility)
    }

    /**
     * Starts the shared stub servers before any test in the class runs.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
