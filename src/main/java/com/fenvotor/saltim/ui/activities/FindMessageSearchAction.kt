/*
 * Search action that trims the typed text and asks the activity's view model to load it; for
 * example "  42 " loads "42".
 */
package com.fenvotor.saltim.ui.activities

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

class FindMessageSearchAction(
    private val activity: FindMessageByIDActivity,
    private val state: MutableState<TextFieldValue>
) : () -> Unit {
    override fun invoke() {
        activity.viewModel.loadMessage(state.value.text.trim())
    }
}
