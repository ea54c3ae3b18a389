package coil.loader

import android.graphics.Bitmap

public suspend fun executeMainCoroutine(
    request: z0.h_2, engine: i_2, target: a1.h_2,
    options: b_2, bitmap: Bitmap?,
): Any?
    {
        // The last argument only tells the callee whether a bitmap was supplied.
        return u0.i_2(
            request, engine.i,
            0, request, target, options,
            bitmap != null,
        ).c(request)
    }
