/*
 * Fetches workspaces for the customer id from preferences (-1 when unset). On success it logs each
 * workspace and posts the list to workspacesLiveData; error and loading results are only logged.
 */
package imanage.coroutines

import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.imanage.network.entities.Workspace
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspacesFragmentViewModel
import timber.log.Timber
import com.fenvotor.saltim.api.model.ApiResult as Resource

internal suspend fun IManageWorkspacesFragmentViewModel.refreshWorkspaces() {
    // Reads the preference separately from the read on the next line, which supplies the value
    // actually used.
    Timber.i("Updating workspaces with customerId: ${PrefsHelper.getInt2("imanage_customer", -1)}")
    val customerId = PrefsHelper.getInt2("imanage_customer", -1)

    val result = repository.getWorkspaces(customerId)
    when (result.status) {
        // With null data, nothing is logged per workspace or posted.
        Resource.Status.SUCCESS -> {

            Timber.i("iManage workspaces request success: ${result.data}")

            // Log the workspaces data
            result.data?.let {
                // After logging, the same list is posted by cast rather than copy, so observers
                // share the list held by the result.
                it.data.workspaces.forEach { workspace ->
                    Timber.i("Received workspace: name: ${workspace.name} description: ${workspace.description} owner: ${workspace.owner} hasSubFolders: ${workspace.has_subfolders}")
                }

                // Send the workspaces to be rendered
                workspacesLiveData.postValue(it.data.workspaces as MutableList<Workspace>)
            }
        }
        Resource.Status.ERROR -> {
            Timber.e("Failed to get iManage workspaces: ${result.message}")
        }
        Resource.Status.LOADING -> {
            Timber.i("Requesting iManage workspaces")
        }
    }
}
