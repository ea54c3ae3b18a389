package clicks

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Type 2 expects the document test screen: its folders button requests the customer's folders and
 * shows the answer. A wrong target fails the cast.
 */
class FolderClickListener(private val target: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            2 -> with(target as IManageActivity) {
                lifecycleScope.launch(Dispatchers.IO) {
                    val result = viewModel.repository.getFoldersForWorkspace(PrefsHelper.getInt("imanage_customer", -1), null)
                    viewModel.postStatus("${result.data ?: result.message}")
                }
            }
        }
    }
}
