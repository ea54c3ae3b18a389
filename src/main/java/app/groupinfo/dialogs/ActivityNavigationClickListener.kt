package app.groupinfo.dialogs

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.ui.main.MainActivity
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import fenvotor.com.saltim.R

/*
 * Click listener shared by two activities; [type] tells which one [owner] is.
 */
class ActivityNavigationClickListener(private val owner: BaseActivity, private val type: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A type of 0 requires a BroadcastChannelActivity owner and opens a new post for its jid.
        // Any other value requires the main screen, whose FAB picks contacts for the current tab
        // (its index: 0 messages, 1 calls). A mismatched owner throws on the cast.
        when (type) {
            0 -> (owner as BroadcastChannelActivity).apply {

                startActivity(Intent(this, NewBroadcastPostActivity::class.java)
                        .putExtra("EXTRA_JID", jid))
            }

            else -> (owner as MainActivity).run { startContactSelector(if (bottomNavigationView.selectedItemId == R.id.recents_tab) 1 else 0, this) }
        }
    }


}
