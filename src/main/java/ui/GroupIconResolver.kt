/*
 * A CookieJar that sends no cookies and keeps none, plus a lookup that picks the group
 * conversation icon for the current profile.
 */
package ui

import app.profile.AppConfig
import fenvotor.com.saltim.R
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class GroupIconResolver: CookieJar {

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return emptyList()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    }

    companion object {

        fun groupIconResource(): Int {
            // This is an exact, case-sensitive match on the profile name; any other name falls
            // through to the default group icon.
            return if (AppConfig.getProfileName() == "ENVESTNET") {
                R.drawable.ic_conversation_group_envestnet
            } else {
                if (AppConfig.getProfileName() == "WABASH") {
                    R.drawable.ic_conversation_group_wabash
                } else {
                    R.drawable.ic_conversation_group
                }
            }
        }
    }

}
