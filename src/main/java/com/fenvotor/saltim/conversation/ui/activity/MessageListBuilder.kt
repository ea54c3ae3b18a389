/*
 * Fills a LazyListScope with one item per GroupMember in the snapshot list. The count is the list
 * size, and items get a null key, so Compose identifies them by position. ItemContentType supplies
 * each item's content type, and MemberItemContent, given the activity, draws the member at the
 * item's index.
 */
package com.fenvotor.saltim.conversation.ui.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import callbacks.DefaultContentType
import callbacks.ItemContentType
import callbacks.MemberItemContent
import com.fenvotor.saltim.db.GroupMember

class MessageListBuilder(
        private val messages: SnapshotStateList<GroupMember>,
        private val activity: GroupConversationActivity
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        val list: SnapshotStateList<GroupMember> = messages
        val count: Int = list.size
        val contentType: ItemContentType = ItemContentType(DefaultContentType.INSTANCE, list)
        val itemContent: MemberItemContent = MemberItemContent(activity, list)
        val composableContent: @Composable LazyItemScope.(Int) -> Unit = { index -> itemContent(this, index) }
        scope.items(count, null, contentType, composableContent)
    }
}
