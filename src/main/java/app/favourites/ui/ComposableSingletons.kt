package app.favourites.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import fenvotor.com.saltim.R
import ui.mirror

/**
 * Composable lambda constants for the icons and images used by the fragment.
 */
internal object ComposableSingletons {

    /** Mirrored (right-to-left) ArrowBack icon in white tint. */
    val backButtonIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "Back Button",
            modifier = Modifier.mirror(),
            tint = Color.White
        )
    }

    /** Mirrored (right-to-left) ArrowBack icon in white tint. */
    val backButtonIconAltLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "Back Button",
            modifier = Modifier.mirror(),
            tint = Color.White
        )
    }

    /** Search icon tinted white. */
    val searchIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = Color.White
        )
    }

    /** Tick icon image, 24dp in size. */
    val tickIconLambda: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.ic_tick),
            contentDescription = "Tick Button",
            modifier = Modifier.size(24.dp)
        )
    }
}
