package app.conversation.callbacks

import android.content.Intent
import android.net.Uri
import android.view.View
import com.fenvotor.saltim.ui.activities.ForcedUpgradeActivity

/**
 * Type 2 expects the forced upgrade screen: the tap opens the download address it was started with
 * (EXTRA_URL). A wrong target fails the cast.
 */
class UpgradeClickListener(private val target: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            2 -> with(target as ForcedUpgradeActivity) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("EXTRA_URL"))))
            }
        }
    }
}
