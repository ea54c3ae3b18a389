/*
 * Holds a single stored row-content lambda that draws the cancel drawable as a 14dp image, so the
 * same lambda instance is reused wherever it is passed.
 */
package app.zalberix

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import fenvotor.com.saltim.R

internal object ComposableSingletons {
    val cancelIconLambda: @Composable RowScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_cancel),
            contentDescription = "cancelDeletion",
            modifier = Modifier.size(14.dp)
        )
    }
}
