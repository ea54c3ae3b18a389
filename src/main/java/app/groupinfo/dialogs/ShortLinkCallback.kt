/*
 * OkHttp callback for a short-link request: on success it replaces the activity's shared text with
 * the resolved URL and calls sendTextTo with the constructor's link, and in every outcome it
 * returns control through navigateAfterSend.
 */
package app.groupinfo.dialogs

import android.annotation.SuppressLint
import com.fenvotor.saltim.ui.activities.SendFileActivity
import java.io.IOException
import timber.log.Timber
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The callback executed following the short-link conversion request.
 */
class ShortLinkCallback(private val activity: SendFileActivity, private val link: String) : Callback {

    @SuppressLint("BinaryOperationInTimber")
    override fun onResponse(call: Call, response: Response) {

        if (response.isSuccessful) {
            Timber.i("Converting short google link Success: response")
            // The network response's request URL is the one reached after any redirects, which is
            // the expanded form of the short link.
            activity.sharedText = response.networkResponse?.request?.url.toString()
            activity.sendTextTo(link)
        } else {
            Timber.i("Converting short google link Failure: response")
        }
        // The response is closed on both branches before navigating away.
        response.close()
        activity.navigateAfterSend()
    }

    override fun onFailure(call: Call, exception: IOException) {
        Timber.i("Converting short google link. onFailure: response")
        activity.navigateAfterSend()
    }

}
