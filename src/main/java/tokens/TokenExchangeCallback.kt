package tokens

import app.export.TokenResponseHandler
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

/**
 * The answer to the document test screen's token exchange: the token is stored as the export's
 * sign-in stores it, and the screen shows whether that worked.
 */
class TokenExchangeCallback(private val activity: IManageActivity) : AuthorizationService.TokenResponseCallback {
    override fun onTokenRequestCompleted(response: TokenResponse?, ex: AuthorizationException?) {
        val model = activity.viewModel
        TokenResponseHandler({ model.postStatus("Token request failed") }, model.iManageService,
            { model.postStatus("Token stored") }).onTokenRequestCompleted(response, ex)
    }
}
