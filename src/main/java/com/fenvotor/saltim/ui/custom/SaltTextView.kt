/*
 * Text view that can replace its size with the chat text scale when the global font size
 * preference is on.
 */
package com.fenvotor.saltim.ui.custom

import android.content.Context
import android.util.AttributeSet
import basewidgets.SaltTextViewBase
import app.chat2.ChatStyles
import app.di.pxToSp
import app.device.PreferenceService

class SaltTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : SaltTextViewBase(context, attrs, defStyleAttr) {

    lateinit var preferenceService: PreferenceService

    init {
        // Runs only for views built with attributes, such as those inflated from XML. The scale
        // passes through pxToSp before being set as textSize.
        attrs?.let {
            if (preferenceService.getBoolean("global_font_size_enabled", false)) {
                textSize = pxToSp(ChatStyles.ChatTextUtils.getTextChatScale())
            }
        }
    }
}
