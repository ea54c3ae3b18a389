/*
 * Stamps every request passing through the client with a User-Agent header naming the Android
 * release, a fixed app identifier and the device id read from the application context.
 */
package com.fenvotor.saltim.api.interceptors

import android.os.Build
import com.fenvotor.saltim.SaltIMApplication
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val deviceOsVersion = Build.VERSION.RELEASE
        var foreground = SaltIMApplication.isForeground
        val context = SaltIMApplication.getInstance().applicationContext
        val deviceId = SaltIMApplication.AppHelper.getDeviceId(context)

        // The header is rebuilt on every intercept, so a changed device id appears on the next
        // request.
        val userAgent = "android/$deviceOsVersion example.app.messenger/11.32.0 DeviceId/$deviceId"

        return chain.proceed(chain.request().newBuilder().addHeader("User-Agent", userAgent).build())
    }
}
