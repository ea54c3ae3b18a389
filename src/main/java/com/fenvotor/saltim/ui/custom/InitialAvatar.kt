/*
 * Text view that shows a person's initials on a background picked by profile name (ENVESTNET,
 * WABASH or the default). The text colour is fixed to secondaryLight, and the layout preview shows
 * sample initials.
 */
package com.fenvotor.saltim.ui.custom

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import basewidgets.InitialAvatarBase
import app.profile.AppConfig
import nameformat.toInitials
import fenvotor.com.saltim.R
import timber.log.Timber

class InitialAvatar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : InitialAvatarBase(context, attrs, defStyleAttr) {

    init {
        setBackgroundResource(
            when (AppConfig.getProfileName()) {
                "ENVESTNET" -> R.drawable.initial_avatar_bg_envestnet
                "WABASH" -> R.drawable.initial_avatar_bg_wabash
                else -> R.drawable.initial_avatar_bg
            }
        )

        setTextColor(
            ContextCompat.getColor(
                context, R.color.secondaryLight
            )
        )

        if (isInEditMode) {
            setName("Charles Dickens")
        }
    }

    /**
     * Initials come from toInitials. If they are blank, the previous text stays, and the log then
     * reports that earlier text.
     */
    fun setName(name: String) {
        val initials = name.toInitials()
        if (!initials.isBlank()) {
            text = initials
        }
        Timber.i("Initials: $text set from name: $name")
    }
}
