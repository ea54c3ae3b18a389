package ui

import app.profile.AppConfig
import fenvotor.com.saltim.R
import xg.l_2
import xg.s_2

class GroupIconResolver: l_2 {

    override fun b(url: s_2) {
    }

    override fun a(url: s_2, httpHeaders: List<*>?) {
    }

    companion object {

        /**
         * Profile names are matched exactly and case-sensitively; every other profile name gets
         * the default group icon.
         */
        fun groupIconResource(): Int {
            return if (AppConfig.profileName == "ENVESTNET") {
                R.drawable.ic_conversation_group_envestnet
            } else {
                if (AppConfig.profileName == "WABASH") {
                    R.drawable.ic_conversation_group_wabash
                } else {
                    R.drawable.ic_conversation_group
                }
            }
        }
    }

}
