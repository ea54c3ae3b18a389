/*
 * OkHttp interceptor that reads the imanage_auth_token secure preference on every request and adds
 * it as an X-Auth-Token header before proceeding.
 */
package app.network2

import com.fenvotor.saltim.PrefsHelper
import app.device.PreferenceService
import timber.log.Timber
import okhttp3.Interceptor
import okhttp3.Response

class AuthHeaderInterceptor(private val preferenceService: PreferenceService) : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    Timber.i("Adding X-Auth-Token header")
    return chain.run {
      val request = request()
      // Declared as a non-null String, so a null result from the helper throws at this assignment.
      val token: String = PrefsHelper.getSecureString("imanage_auth_token", null)
      val request2 = request.newBuilder().addHeader("X-Auth-Token", token).build()
      proceed(request2)
    }
  }
}
