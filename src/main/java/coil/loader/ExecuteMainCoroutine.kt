/*
 * Runs an image request through the loader's interceptor chain, starting at the first interceptor.
 */
package coil.loader

import android.graphics.Bitmap
import coil.EventListener
import coil.RealImageLoader
import coil.intercept.RealInterceptorChain
import coil.request.ImageRequest
import coil.size.Size

public suspend fun executeMainCoroutine(
    request: ImageRequest, engine: RealImageLoader, target: Size,
    options: EventListener, bitmap: Bitmap?,
): Any?
    {
        // The request is passed as both the initial and the current request; the flag is true only
        // when a bitmap was given.
        return RealInterceptorChain(
            request, engine.interceptors,
            0, request, target, options,
            bitmap != null,
        ).proceed(request)
    }
