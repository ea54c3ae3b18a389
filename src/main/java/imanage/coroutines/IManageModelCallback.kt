package imanage.coroutines

import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException

/**
 * With a fresh access token, requests the customer's workspaces and shows the answer on the
 * document test screen (its workspaces button).
 */
class IManageModelCallback(val model: IManageActivityViewModel) : AuthState.AuthStateAction {
    override fun execute(accessToken: String?, idToken: String?, ex: AuthorizationException?) {
        if (ex != null || accessToken == null) {
            model.postStatus("No access token: $ex")
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            val result = model.repository.getWorkspaces(PrefsHelper.getInt("imanage_customer", -1))
            model.postStatus("${result.data ?: result.message}")
        }
    }
}
