/*
 * Posts the chat store's group for this jid into group, which the avatar upload and delete
 * functions read back.
 */
package app.groupavatar

import com.fenvotor.saltim.ui.editgroupinfo.viewmodel.EditGroupActivityViewModel

internal fun EditGroupActivityViewModel.loadGroupCoroutine(groupJid: String) {
    group.postValue(
            chatStore.getGroup(groupJid)
    )
}
