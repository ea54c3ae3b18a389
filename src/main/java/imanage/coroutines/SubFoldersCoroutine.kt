/*
 * Fetches the subfolders of the view model's current folder, passing the stored customer id and
 * the literal "ACTIVE" to GetSubFoldersCall, and posts any non-empty result to foldersLiveData.
 */
package imanage.coroutines

import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel
import app.network.GetSubFoldersCall
import com.fenvotor.saltim.api.model.ApiResult as Resource
import timber.log.Timber

internal suspend fun IManageFolderFragmentViewModel.subFoldersCoroutine() {
    // -1 is the fallback when userInfoCoroutine has not yet stored a customer id, and it is sent
    // as is.
    val customerId = PrefsHelper.getInt("imanage_customer", -1)
    val folderId = folder.id
    val remoteDataSource = repository.remoteDataSource
    val response = remoteDataSource.getResult {
        GetSubFoldersCall(remoteDataSource, customerId, "ACTIVE", folderId).invoke()
    }
    when (response.status) {
        Resource.Status.SUCCESS -> {
            response.data?.let {
                // Returning early leaves foldersLiveData holding its previous value instead of an
                // empty list.
                if (it.data.isEmpty()) {
                    Timber.w("No folders returned for folder id: ${folder.id}")
                    return
                }

                foldersLiveData.postValue(it.data.toMutableList())
            }
        }
        // Errors are only logged, so observers see no change.
        Resource.Status.ERROR -> {
            val message = response.message
            Timber.e("Failed to get subfolders for folder id: ${folder.id}: $message")
        }
        Resource.Status.LOADING -> Timber.i("Requesting subfolders for folder id: ${folder.id}")
    }
}
