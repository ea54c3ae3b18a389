package com.fenvotor.saltim.imanage.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.upload.ImanageApiRepository
import app.files.FileService
import preferences.PreferenceService
import app.export.IManageService

class IManageActivityViewModel(
  val iManageService: IManageService,
  val repository: ImanageApiRepository,
  val preferenceService: PreferenceService,
  val fileService: FileService
) : ViewModel() {

  val statusLiveData: MutableLiveData<String> = MutableLiveData<String>()

  /**
   * postValue may be called from any thread. The value reaches observers on the main thread, and
   * only the latest of several quick posts is delivered.
   */
  fun postStatus(status: String) {
    statusLiveData.postValue(status)
  }
}
