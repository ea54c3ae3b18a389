package app.lifecycle

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The entry point the app loads images through: Glide's request manager for a context.
 */
object GlideProvider {
    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)
}
