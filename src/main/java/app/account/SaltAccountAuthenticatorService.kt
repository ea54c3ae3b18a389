package app.account

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Hands Android's AccountManager the app's account authenticator (manifest: res/xml/authenticator.xml). */
class SaltAccountAuthenticatorService : Service() {
    override fun onBind(intent: Intent): IBinder = SaltAccountAuthenticator(this).iBinder
}
