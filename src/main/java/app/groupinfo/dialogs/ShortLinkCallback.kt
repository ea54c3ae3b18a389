package app.groupinfo.dialogs

import android.annotation.SuppressLint
import com.fenvotor.saltim.ui.activities.SendFileActivity
import java.io.IOException
import timber.log.Timber
import xg.c0_2
import xg.d_2
import xg.e

/**
 * The callback executed following the short-link conversion request.
 */
class ShortLinkCallback(private val activity: SendFileActivity, private val link: String) : e {

    @SuppressLint("BinaryOperationInTimber")
    override fun onResponse(call: d_2, response: c0_2) {

        // navigateAfterSend runs on success, on a failed response and on an IO failure, so the
        // screen always moves on.
        if (response.d()) {
            Timber.i("Converting short google link Success: response")
            // Set before sendTextTo(link) is called.
            activity.sharedText = response.r?.c?.a.toString()
            activity.sendTextTo(link)
        } else {
            Timber.i("Converting short google link Failure: response")
        }
        activity.navigateAfterSend()
    }

    /**
     * Nothing is sent. It navigates just as for a failed response.
     */
    override fun onFailure(call: d_2, exception: IOException) {
        Timber.i("Converting short google link. onFailure: response")
        activity.navigateAfterSend()
    }

}
