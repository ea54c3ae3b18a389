/*
 * Layout callback that ignores the coordinates and requests focus on every layout pass, so the
 * field takes focus once it is placed.
 */
package com.fenvotor.saltim.ui.activities

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates

class RequestFocusOnLayout(
    private val requester: FocusRequester
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        requester.requestFocus()
    }
}
