package files

import com.fenvotor.saltim.attachments.XEP0363

/**
 * Answer to an HTTP upload slot request: a granted slot hands its put and get URLs to onSuccess,
 * a denied one hands the reason to onFailure.
 */
class SlotCallback(
    private val onSuccess: (String, String) -> Unit,
    private val onFailure: (String) -> Unit
) : XEP0363.SlotGrantedListener {

    override fun slotGranted(putUrl: String, getUrl: String) = onSuccess(putUrl, getUrl)

    override fun slotDenied(error: String) = onFailure(error)
}
