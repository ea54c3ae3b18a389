/*
 * Holds the observable workspace list for its screen. Callers post the list, because this view
 * model loads nothing itself.
 */
package com.fenvotor.saltim.imanage.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenvotor.saltim.imanage.network.entities.Workspace
import app.upload.DocumentUploader
import app.device.PreferenceService

class IManageWorkspacesFragmentViewModel(
  val repository: DocumentUploader,
  val preferenceService: PreferenceService
) : ViewModel() {

  val workspacesLiveData: MutableLiveData<List<Workspace>> = MutableLiveData<List<Workspace>>()

}
