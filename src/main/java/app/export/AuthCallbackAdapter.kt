package app.export

import net.openid.appauth.AuthorizationException

/**
 * Lets a lambda act as the AppAuth callback, passing all three arguments through unchanged.
 */
class AuthCallbackAdapter(private val action: (user: String?, password: String?, error: AuthorizationException?) -> Unit) : net.openid.appauth.b_2.a_2 {
    override fun a(user: String?, password: String?, error: AuthorizationException?) {
        action(user, password, error)
    }
}
