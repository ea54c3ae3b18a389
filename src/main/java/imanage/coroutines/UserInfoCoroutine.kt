/*
 * Requests the iManage user info and, when the response holds a user, stores that user's customer
 * id, id, email and name in prefs before calling onSuccess on the main dispatcher. Errors, null
 * data and a missing user are only logged, so onSuccess is not called and no failure is reported
 * from here.
 */
package imanage.coroutines

import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.network.GetUserInfoCall
import com.fenvotor.saltim.api.model.ApiResult as Resource
import timber.log.Timber

internal suspend fun IManageAuthFragmentViewModel.userInfoCoroutine(onSuccess: () -> Unit) {
    Timber.i("requesting user info")
    val remoteDataSource = repository.remoteDataSource
    val response = remoteDataSource.getResult { GetUserInfoCall(remoteDataSource).invoke() }
    when (response.status) {
        Resource.Status.SUCCESS -> {
            Timber.i("iManage user info request success: ${response.data}")
            response.data?.let {
                it.data?.user?.let { user ->
                    Timber.i("Storing customer_id: ${user.customer_id}")
                    Timber.i("Storing user id: ${user.id}")
                    Timber.i("Storing email: ${user.email}")
                    Timber.i("Storing name: ${user.name}")
                    // putInt takes the value before the key, unlike putString. This customer id is
                    // what subFoldersCoroutine and uploadFileCoroutine read back, with -1 as their
                    // default.
                    PrefsHelper.putInt(user.customer_id, "imanage_customer")
                    PrefsHelper.putString("imanage_user_id", user.id)
                    PrefsHelper.putString("imanage_customer_email", user.email)
                    PrefsHelper.putString("imanage_customer_name", user.name)

                    // The caller launches this coroutine on IO, so onSuccess is moved to Main,
                    // where UI callbacks are expected.
                    withContext(Dispatchers.Main) {
                        onSuccess()
                    }
                }
            }
        }
        Resource.Status.ERROR -> {
            val message = response.message
            Timber.e("[IMANAGE] Failed to get imanage user info: $message")
        }
        Resource.Status.LOADING -> Timber.i("Requesting iManage user info")
    }
}
