package ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

// Flips the content horizontally when the layout direction is right-to-left.
fun Modifier.mirror(): Modifier =
    composed {
        if (LocalLayoutDirection.current == LayoutDirection.Rtl) {
            // Negative x scale flips the drawing about its centre; layout size and position stay
            // the same.
            scale(-1f, 1f)
        } else {
            // Returns the factory's receiver, so nothing is added for left-to-right.
            this
        }
    }
