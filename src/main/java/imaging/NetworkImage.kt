/*
 * Shows a remote image in Compose. The bitmap and failure flags are remembered per url, so both
 * reset whenever the url changes. A LaunchedEffect keyed on the same url fetches the bitmap
 * through a blocking Glide request on the IO dispatcher. The painter is then picked from the url,
 * bitmap and flag, and the Image crops it to fill the modifier's bounds.
 */
package imaging

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An image loaded from [url] (through Glide). [placeholder] shows while it loads, [error] when it
 * cannot be loaded and [fallback] when there is no url.
 */
@Composable
fun NetworkImage(
    url: String?,
    modifier: Modifier,
    placeholder: Painter,
    error: Painter,
    fallback: Painter,
) {
    val context = LocalContext.current
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    if (!url.isNullOrEmpty()) {
        LaunchedEffect(url) {
            try {
                bitmap = withContext(Dispatchers.IO) {
                    // submit().get() blocks until Glide delivers the bitmap, which is why it runs
                    // inside withContext(Dispatchers.IO).
                    Glide.with(context).asBitmap().load(url).submit().get().asImageBitmap()
                }
            } catch (e: Exception) {
                // Any exception from the load switches the image to the error painter.
                failed = true
            }
        }
    }
    // Order matters: an empty url shows the fallback whatever the state holds, and a loaded bitmap
    // wins over the failure flag.
    val painter = when {
        url.isNullOrEmpty() -> fallback
        bitmap != null -> BitmapPainter(bitmap!!)
        failed -> error
        else -> placeholder
    }
    Image(painter = painter, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}
