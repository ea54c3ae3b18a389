package app.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.device.PreferenceService
import com.fenvotor.saltim.PrefsHelper
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientSecretBasic
import net.openid.appauth.ResponseTypeValues

/**
 * The OAuth sign-in to the document-management service (AppAuth): builds the authorization
 * request against the service host the policy gives ("imanage_host"), exchanges the returned code
 * for tokens, which TokenResponseHandler stores for the API client, and keeps the AuthState for
 * later refreshes.
 */
class IManageService(val context: Context, val storage: PreferenceService) {

    /** Set once an authorization response arrives; null before the first sign-in. */
    var authState: AuthState? = null

    val authService: AuthorizationService by lazy { AuthorizationService(context) }

    private fun host(): String = PrefsHelper.getString("imanage_host", "https://cloudimanage.com")

    private fun configuration() = AuthorizationServiceConfiguration(
        Uri.parse("${host()}/auth/oauth2/authorize"),
        Uri.parse("${host()}/auth/oauth2/token")
    )

    /** The intent that opens the service's sign-in page; its result comes back as an Intent. */
    fun buildAuthIntent(): Intent {
        val request = AuthorizationRequest.Builder(
            configuration(),
            context.packageName,
            ResponseTypeValues.CODE,
            Uri.parse("${context.packageName}:/oauth2redirect")
        ).build()
        return authService.getAuthorizationRequestIntent(request)
    }

    /**
     * Reads the sign-in result: [onResult] gets the response, or the exception when the sign-in
     * failed or was cancelled.
     */
    fun handleAuthResponse(data: Intent, onResult: (AuthorizationResponse?, AuthorizationException?) -> Unit) {
        val response = AuthorizationResponse.fromIntent(data)
        val exception = AuthorizationException.fromIntent(data)
        if (response != null || exception != null) authState = AuthState(response, exception)
        onResult(response, exception)
    }

    /** Exchanges the authorization code for tokens; the handler stores them and reports. */
    fun retrieveTokens(authResponse: AuthorizationResponse, onSuccess: () -> Unit, onFailure: () -> Unit) {
        if (authState == null) authState = AuthState(authResponse, null)
        val clientSecret = ClientSecretBasic(PrefsHelper.getSecureString("imanage_secret", ""))
        authService.performTokenRequest(authResponse.createTokenExchangeRequest(), clientSecret,
            TokenResponseHandler(onFailure, this, onSuccess))
    }

    /** Runs [action] with a fresh access token, refreshing it first when it has expired. */
    fun refreshToken(action: (String?, String?, AuthorizationException?) -> Unit) {
        execute(AuthCallbackAdapter(action))
    }

    /** Runs [action] with fresh tokens; without a sign-in it gets an error. */
    fun execute(action: AuthState.AuthStateAction) {
        val state = authState
        if (state == null) {
            action.execute(null, null, AuthorizationException.GeneralErrors.INVALID_REGISTRATION_RESPONSE)
        } else {
            val clientSecret = ClientSecretBasic(PrefsHelper.getSecureString("imanage_secret", ""))
            state.performActionWithFreshTokens(authService, clientSecret, action)
        }
    }
}
