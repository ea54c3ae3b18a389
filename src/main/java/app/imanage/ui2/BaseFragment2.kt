package app.imanage.ui2

import android.content.Context
import app.di.AppComponent
import app.di.BaseApplication
import app.imanage.ui.FolderListAdapter
import app.zalberix.ManageLocalAttachmentsBaseFragment
import com.fenvotor.saltim.imanage.ui.view.fragment.IManageFolderFragment

/**
 * Hilt base of IManageFolderFragment: fills its injected fields (a new folder adapter and the
 * dialog service of the graph) on the first attach.
 */
abstract class BaseFragment2 : ManageLocalAttachmentsBaseFragment() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!injected) {
            injected = true
            val fragment = this as IManageFolderFragment
            fragment.folderAdapter = FolderListAdapter()
            fragment.dialogService =
                ((requireActivity().application as BaseApplication).generatedComponent() as AppComponent).messageSender.get()
        }
    }
}
