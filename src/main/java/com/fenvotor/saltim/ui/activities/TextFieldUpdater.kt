/*
 * Value-change callback that writes each edited TextFieldValue into the shared state, which keeps
 * text and selection together.
 */
package com.fenvotor.saltim.ui.activities

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

class TextFieldUpdater(
    private val state: MutableState<TextFieldValue>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        state.value = value
    }
}
