/*
 * Compose modifier that makes content clickable with no press indication.
 */
package ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * Disables ripple effect for clickable modifiers
 */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    composed {
        // composed gives each use site its own remembered source, which is kept across
        // recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        return@composed clickable(
            indication = null,
            interactionSource = interactionSource,
        ) { onClick() }
    }
