/*
 * Compose label for the message-ID field that reads the localized prompt from the activity's
 * resources on each composition and draws it in the scrim color.
 */
package com.fenvotor.saltim.ui.activities

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import app.theme.AppColors
import fenvotor.com.saltim.R

class FindMessageIdLabel(
    private val activity: FindMessageByIDActivity
) {
    @Composable
    operator fun invoke() {
        Text(text = activity.getString(R.string.enter_message_id), color = AppColors.scrimColor)
    }
}
