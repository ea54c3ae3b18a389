/*
 * Exchanges a completed sign-in response for tokens, running the service call on the IO dispatcher
 * rather than the caller's thread.
 */
package com.fenvotor.saltim.imanage.ui.viewmodel

import androidx.lifecycle.ViewModel
import app.upload.DocumentUploader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationResponse
import app.device.PreferenceService
import app.export.IManageService

class IManageAuthFragmentViewModel(
        val iManageService: IManageService,
        val repository: DocumentUploader,
        val preferenceService: PreferenceService
) : ViewModel() {

    fun handleAuthResponse(authResponse: AuthorizationResponse, onSuccess: () -> Unit, onFailure: () -> Unit): Job {

        // GlobalScope ties this job to no lifecycle, so clearing the view model does not stop it;
        // cancel it through the returned Job.
        return GlobalScope.launch(Dispatchers.IO) {
            iManageService.retrieveTokens(authResponse, onSuccess, onFailure)
        }
    }
}
