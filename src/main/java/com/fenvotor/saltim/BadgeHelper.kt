package com.fenvotor.saltim

import android.content.Context
import android.preference.PreferenceManager

/**
 * The unread count shown on the app's launcher icon. Launchers draw it from the app's
 * notifications, so what is kept here is the count the app last asked for.
 */
object BadgeHelper {

    @JvmStatic
    fun setBadge(count: Int, context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("badge_count", count).apply()
    }
}
