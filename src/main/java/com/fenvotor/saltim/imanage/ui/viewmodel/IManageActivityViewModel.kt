/*
 * Activity-level view model that passes the sign-in intent and the parsing of its result straight
 * to the service, and exposes status text for observers.
 */
package com.fenvotor.saltim.imanage.ui.viewmodel

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import androidx.lifecycle.ViewModel
import app.upload.DocumentUploader
import app.files.FileService
import app.device.PreferenceService
import app.export.IManageService

class IManageActivityViewModel(
  val iManageService: IManageService,
  val repository: DocumentUploader,
  val preferenceService: PreferenceService,
  val fileService: FileService
) : ViewModel() {

  val statusLiveData: MutableLiveData<String> = MutableLiveData<String>()

  /**
   * postValue works from any thread, but if several posts land before the main thread runs,
   * observers see only the last one.
   */
  fun postStatus(status: String) {
    statusLiveData.postValue(status)
  }

  /** The intent that opens the service's sign-in page. */
  fun buildAuthIntent(): Intent = iManageService.buildAuthIntent()

  /** Reads the sign-in result the sign-in page returned. */
  fun handleAuthResponse(data: Intent, onResult: (AuthorizationResponse?, AuthorizationException?) -> Unit) =
    iManageService.handleAuthResponse(data, onResult)
}
