/*
 * Shows the members as a LazyColumn filled by MessageListBuilder; Arrangement.Bottom stacks the
 * items at the bottom of the column when they do not fill it.
 */
package com.fenvotor.saltim.conversation.ui.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fenvotor.saltim.db.GroupMember

@Composable
fun MessageListContent(
        messages: SnapshotStateList<GroupMember>,
        activity: GroupConversationActivity
) {
    val content: Function1<LazyListScope, Unit> = MessageListBuilder(messages, activity)
    val arrangement: Arrangement.Vertical = Arrangement.Bottom
    LazyColumn(
            verticalArrangement = arrangement,
            content = content
    )
}
