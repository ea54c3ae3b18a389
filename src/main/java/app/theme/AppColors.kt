/*
 * Holds shared Compose colours, exposing only scrim, primary and error as properties. The init
 * blocks build further Color values and discard them.
 */
package app.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    // Colours that are evaluated but not exposed
    init {
        Color(0x7D161616)
        Color(0xFF434C58)
        Color(0xFF434C58)
        Color(0xFF434C58)
        Color(0xFF434C58)
        Color(0xFFB4B9C1)
        Color(0xFF434C58)
        Color(0xFF434C58)
    }

    /**
     * Same base colour as most entries above, at alpha 0x99, about 60% opacity.
     */
    val scrimColor = Color(0x99434C58)

    init {
        Color(0xFF37C2D7)
        Color(0xFF37C2D7)
        Color(0xFF37C2D7)
    }

    val primaryColor = Color(0xFF00CD8F)

    init {
        Color(0xFF00CD8F)
        Color(0xFFFFFFFF)
    }

    val errorColor = Color(0xFFFF3366)

    init {
        Color(0xFFFF3366)
        Color(0xFF434C58)
        Color(0xFFFDDF1C)
        Color(0xFFFF5534)
        Color(0xFFD33B40)
        Color(0xFFD68100)
        Color(0xFF37C2D7)
        Color(0xFF0099CA)
        Color(0xFF4285F4)
        Color(0xFF1C58B7)
        Color(0xFF21CB49)
        Color(0xFF4A8400)
        Color(0xFF00CD8F)
        Color(0xFF009088)
        Color(0xFFD25BD4)
        Color(0xFFCD1885)
        Color(0xFF9838F7)
        Color(0xFF6A039A)
    }
}
