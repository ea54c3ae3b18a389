package base

import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity

/**
 * After the first hello of a fresh sign-in has opened the next screen, the sign-in screen closes,
 * so back does not lead to it again.
 */
class HelloSuccessListener(private val activity: SaltAuthenticatorActivity) : HelloTask.OnCompleteListener() {
    override fun onComplete() {
        activity.finish()
    }
}
