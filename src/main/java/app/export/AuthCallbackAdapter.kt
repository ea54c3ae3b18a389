/*
 * Wraps a lambda as an AppAuth AuthStateAction, so execute forwards both strings and any
 * AuthorizationException to it unchanged.
 */
package app.export

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException

class AuthCallbackAdapter(private val action: (user: String?, password: String?, error: AuthorizationException?) -> Unit) : AuthState.AuthStateAction {
    override fun execute(user: String?, password: String?, error: AuthorizationException?) {
        action(user, password, error)
    }
}
