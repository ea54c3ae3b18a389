/*
 * Builds a token refresh request from the given AuthState, attaches a basic client secret read
 * from secure prefs, and passes both to the auth service. The TokenResponseHandler gets a failure
 * callback, the view model and a success callback. The success callback calls refreshToken with
 * fetchUserInfo. fetchUserInfo reports failure on an exception or a missing access token, and
 * otherwise starts userInfoCoroutine. So onSuccess fires only after the user info has also been
 * fetched.
 */
package imanage.coroutines

import app.export.TokenResponseHandler
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.ClientSecretBasic
import timber.log.Timber

/** Performs the token request and, once tokens are available, requests the iManage user info. */
internal fun IManageAuthFragmentViewModel.retrieveTokensCoroutine(
    authState: AuthState,
    onSuccess: () -> Unit,
    onFailure: () -> Unit
) = iManageService.run {
    val tokenRequest = authState.createTokenRefreshRequest()

    val clientSecret = PrefsHelper.getSecureString("imanage_secret", "")
        .let { ClientSecretBasic(it) }

    val fetchUserInfo: (String?, String?, AuthorizationException?) -> Unit = { accessToken, _, ex ->
        when {
            ex != null -> {
                Timber.e("iManage auth failed: $ex")
                Timber.e("Failed to retrieve tokens")
                onFailure()
            }
            accessToken != null -> {
                // userInfoCoroutine suspends on a network call, so it is launched on IO; it
                // switches back to Main itself before it calls onSuccess.
                GlobalScope.launch(Dispatchers.IO) {
                    userInfoCoroutine(onSuccess)
                }
            }
            else -> {
                Timber.e("Cannot request user info. No access token")
                onFailure()
            }
        }
    }

    val tokenResponse = TokenResponseHandler(
        {
            Timber.e("Failed to retrieve tokens")
            onFailure()
        },
        this,
        {
            refreshToken(fetchUserInfo)
        }
    )

    authService.performTokenRequest(tokenRequest, clientSecret, tokenResponse)
}
