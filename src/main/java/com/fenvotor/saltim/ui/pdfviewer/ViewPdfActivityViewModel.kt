/*
 * Holds the PDF viewer's services and its password, which lasts through activity recreation
 * because a ViewModel is kept across configuration changes.
 */
package com.fenvotor.saltim.ui.pdfviewer

import androidx.lifecycle.ViewModel
import app.files.FileService
import permission.PermissionChecker
import app.device.DeviceService
import app.device.PreferenceService

class ViewPdfActivityViewModel(
    val permissionService: PermissionChecker,
    val preferenceService: PreferenceService,
    val deviceService: DeviceService,
    val fileService: FileService
) : ViewModel() {

    var password: String? = null

}
