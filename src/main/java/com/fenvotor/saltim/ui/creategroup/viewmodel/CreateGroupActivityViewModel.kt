/*
 * Holds a FileService for the group-creation screen and exposes it publicly; it adds no members of
 * its own.
 */
package com.fenvotor.saltim.ui.creategroup.viewmodel

import androidx.lifecycle.ViewModel
import app.files.FileService

class CreateGroupActivityViewModel(val fileService: FileService) : ViewModel() {

}
