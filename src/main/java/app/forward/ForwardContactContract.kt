/*
 * Supplies an activity result contract that opens ForwardContactSelectorActivity with the caller's
 * Bundle as extras. It returns the EXTRA_FORWARDED_TO_JID string on RESULT_OK, and null otherwise.
 */
package app.forward

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity

class ForwardContactContract : ActivityResultContract<Bundle, String?>() {
    override fun createIntent(context: Context, input: Bundle): Intent {
        return Intent(context, ForwardContactSelectorActivity::class.java).putExtras(input)
    }

    override fun parseResult(
            resultCode: Int,
            intent: Intent?
    ): String? = if (resultCode == Activity.RESULT_OK && intent != null)
        /**
         * Yields null when the result intent lacks this extra.
         */
        intent.getStringExtra("EXTRA_FORWARDED_TO_JID")
    else
        null
}
