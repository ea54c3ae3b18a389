/*
 * Workspace screen state: the id of the workspace being shown and an observable folder list. The
 * screen sets both, because nothing here loads them.
 */
package com.fenvotor.saltim.imanage.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenvotor.saltim.imanage.network.entities.FoldersData
import app.upload.DocumentUploader
import app.device.PreferenceService

class IManageWorkspaceFragmentViewModel(
  val repository: DocumentUploader,
  val preferenceService: PreferenceService
) : ViewModel() {

  var currentWorkspaceId: String? = null

  val foldersLiveData: MutableLiveData<List<FoldersData>> = MutableLiveData<List<FoldersData>>()
}
