/*
 * Wraps the group conversation body in a Scaffold with a transparent background and forwards the
 * shared message list and activity to it.
 */
package com.fenvotor.saltim.conversation.ui.activity

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

import com.fenvotor.saltim.db.GroupMember

/** Transparent scaffold hosting the body of GroupConversationActivity. */
class GroupConversationScaffoldLambda(
    val messages: SnapshotStateList<GroupMember>,
    val activity: GroupConversationActivity
) {

    @Composable
    operator fun invoke() {
        // A new body object is built on each recomposition; it holds only the two references, so
        // no state is lost.
        Scaffold(backgroundColor = Color.Transparent) { values ->
            GroupConversationBodyLambda(messages, activity)(values)
        }
    }
}
