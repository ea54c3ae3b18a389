package documents

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity
import imanage.coroutines.uploadFileCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The document the user picked on the document test screen is uploaded; none picked, nothing. */
class DocumentResultCallback(private val activity: IManageActivity) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        if (result != null) activity.lifecycleScope.launch(Dispatchers.IO) { activity.viewModel.uploadFileCoroutine(result) }
    }
}
