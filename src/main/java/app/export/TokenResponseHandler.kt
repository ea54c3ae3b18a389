package app.export

import net.openid.appauth.AuthorizationException
import net.openid.appauth.i_2
import timber.log.Timber

/**
 * Saves auth response token if available.
 */
class TokenResponseHandler(val onFailure: () -> Unit, val owner: IManageService, val onSuccess: () -> Unit) : net.openid.appauth.d_2.b_2 {

    override fun a(resp: i_2?, ex: AuthorizationException?) {
        Timber.i("iManage token request complete")
        // An exception takes priority over a response. If both are null, neither callback runs.
        when {
            ex != null -> {
                Timber.e("RetrieveTokens failed: $ex")
                onFailure()
            }
            resp != null -> {
                val accessToken = resp.a
                // A response with no access token stores nothing and calls neither callback.
                if (accessToken != null) {
                    Timber.i("Storing received token")
                    owner.storage.prefsHelper.putString("imanage_auth_token", accessToken)

                    // Update auth state.
                    Timber.i("Updating auth state")
                    // ex is always null here. This update is skipped when authState is null.
                    owner.authState?.c(resp, ex)

                    onSuccess()
                }
            }
        }
    }
}
