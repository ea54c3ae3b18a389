/*
 * Builds cache keys for URIs, adding the night-mode bits for Android resource URIs so light and
 * dark variants get separate keys.
 */
package app.cache.keys

import android.content.ContentResolver
import android.content.res.Configuration
import android.net.Uri
import request.RequestOptions

class UriKeyer : Keyer<Uri> {

    override fun key(data: Uri, options: RequestOptions): String {
        return if (data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            // The mask keeps only the night bits of uiMode, so other UI mode changes leave the key
            // unchanged.
            data.toString() + '-' + options.context.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK)
        } else {
            data.toString()
        }
    }
}
