/*
 * Loads the current workspace's folders for the customer id stored in preferences (-1 if unset).
 * On success it posts them to foldersLiveData; loading and error results are only logged.
 */
package imanage.coroutines

import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspaceFragmentViewModel
import com.fenvotor.saltim.api.model.ApiResult as Resource
import timber.log.Timber

internal suspend fun IManageWorkspaceFragmentViewModel.loadWorkspaceFolders() {
    val result = repository.getFoldersForWorkspace(
        PrefsHelper.getInt2("imanage_customer", -1),
        currentWorkspaceId
    )
    when (result.status) {
        Resource.Status.SUCCESS -> {
            // A success result with null data posts nothing, so observers keep the previous list.
            Timber.i("Successfully got folder for workspaceId: $currentWorkspaceId")

            // Send the folders to be rendered
            result.data?.let {
                // postValue allows posting from a background coroutine; a mutable copy of the
                // folders is posted.
                foldersLiveData.postValue(it.data.toMutableList())
            }
        }
        Resource.Status.LOADING -> {
            Timber.i("Requesting folders for workspaceId: $currentWorkspaceId")
        }
        Resource.Status.ERROR -> {
            Timber.e("Failed to get folders for workspaceId: $currentWorkspaceId: ${result.message}")
        }
    }
}
