package com.fenvotor.saltim.ui.editgroupinfo.viewmodel

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.attachments.AttachmentHelper
import app.calls.GroupRepository
import app.files.FileService
import app.groupavatar.deleteGroupAvatarCoroutine
import app.groupavatar.loadGroupCoroutine
import app.groupavatar.uploadGroupAvatarBitmapCoroutine
import app.groupavatar.uploadGroupAvatarUriCoroutine
import app.groupchat.GroupChatNetworkUtils
import com.fenvotor.saltim.avatars.network.model.UploadGroupAvatarResponse
import com.fenvotor.saltim.db.Group2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The group being edited and its picture: loads the stored group, uploads or removes the group
 * picture on the server and reloads the group once the server took it.
 */
class EditGroupActivityViewModel(
    val fileService: FileService,
    val attachmentHelper: AttachmentHelper,
    val chatStore: GroupRepository,
) : ViewModel() {

    val group = MutableLiveData<Group2?>()

    val groupData: LiveData<Group2?>
        get() = group

    fun loadGroup(groupJid: String) {
        viewModelScope.launch(Dispatchers.IO) { loadGroupCoroutine(groupJid) }
    }

    fun uploadGroupAvatar(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) { uploadGroupAvatarUriCoroutine(uri) }
    }

    fun uploadGroupAvatar(bitmap: Bitmap) {
        viewModelScope.launch(Dispatchers.IO) { uploadGroupAvatarBitmapCoroutine(bitmap) }
    }

    fun deleteGroupAvatar() {
        viewModelScope.launch(Dispatchers.IO) { deleteGroupAvatarCoroutine() }
    }

    /** A picture the server took is fetched with the groups, which refreshes this screen. */
    fun onAvatarUploaded(response: UploadGroupAvatarResponse) {
        if (response.status == "error") {
            Timber.w("Group picture not changed: %s", response.reason)
        } else {
            GroupChatNetworkUtils.GroupSyncTask().execute()
        }
    }
}
