/*
 * Applies profile-specific theme styles to an activity and supplies the logo resource, which is
 * the same for every profile.
 */
package app.profile

import android.app.Activity
import fenvotor.com.saltim.R

class ThemeBranding {

    companion object {

        val logoDrawableId: Int
            get() {
                return R.drawable.logo;
            }

        /**
         * A null, empty or unrecognised profile leaves the activity theme untouched; a known name
         * overlays its style, with force true so the style's attributes replace existing ones.
         */
        fun applyProfileFor(activity: Activity, profile: String?) {
            if (profile.isNullOrEmpty()) return

            val theme = activity.theme
            when (profile) {
                "WABASH" -> theme.applyStyle(R.style.WabashStyle, true)
                "ENVESTNET" -> theme.applyStyle(R.style.EnvestnetStyle, true)
                "GLOBAL" -> theme.applyStyle(R.style.GlobalStyle, true)
                else -> {
                    //Noop
                }
            }
        }
    }
}
