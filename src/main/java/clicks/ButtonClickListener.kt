package clicks

import android.view.View
import app.network.GetUserInfoCall
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope

/**
 * Type 1 expects the document test screen: its user info button requests the signed-in user's
 * details and shows the answer. A wrong target fails the cast.
 */
class ButtonClickListener(private val target: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            1 -> with(target as IManageActivity) {
                lifecycleScope.launch(Dispatchers.IO) {
                    val dataSource = viewModel.repository.remoteDataSource
                    val result = dataSource.getResult { GetUserInfoCall(dataSource).invoke() }
                    viewModel.postStatus("${result.data ?: result.message}")
                }
            }
        }
    }
}
