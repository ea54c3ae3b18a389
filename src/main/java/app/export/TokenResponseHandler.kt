/*
 * Handles the AppAuth token response by checking the error first. Any exception logs and calls
 * onFailure. Otherwise, a response with an access token stores the token in owner.storage, updates
 * owner.authState, and only then calls onSuccess.
 */
package app.export

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse
import timber.log.Timber

/**
 * Saves auth response token if available.
 */
class TokenResponseHandler(val onFailure: () -> Unit, val owner: IManageService, val onSuccess: () -> Unit) : AuthorizationService.TokenResponseCallback {

    override fun onTokenRequestCompleted(resp: TokenResponse?, ex: AuthorizationException?) {
        Timber.i("iManage token request complete")
        when {
            ex != null -> {
                Timber.e("RetrieveTokens failed: $ex")
                onFailure()
            }
            // When the response is null, or it has no access token, neither callback runs.
            resp != null -> {
                val accessToken = resp.accessToken
                if (accessToken != null) {
                    Timber.i("Storing received token")
                    owner.storage.putString("imanage_auth_token", accessToken)

                    // Update auth state.
                    Timber.i("Updating auth state")
                    // ex is always null here, because a non-null ex was handled by the first
                    // branch.
                    owner.authState?.update(resp, ex)

                    onSuccess()
                }
            }
        }
    }
}
