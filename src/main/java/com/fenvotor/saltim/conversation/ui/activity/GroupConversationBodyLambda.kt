/*
 * Lays out the group conversation body as a full-height column, with empty space at the top and a
 * clipped, transparent surface holding the message list below it. Each instance carries the shared
 * message list and activity and is called with the scaffold's content padding.
 */
package com.fenvotor.saltim.conversation.ui.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fenvotor.saltim.db.GroupMember

/** Scaffold content of GroupConversationActivity: a spacer above a transparent rounded surface. */
class GroupConversationBodyLambda(
    val messages: SnapshotStateList<GroupMember>,
    val activity: GroupConversationActivity
) {

    @Composable
    operator fun invoke(values: PaddingValues) {
        // With two children, SpaceBetween pins the spacer to the top and the surface to the
        // bottom, and any leftover height goes between them.
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // This takes about a third of the available height; in a 900 dp column the spacer is
            // about 297 dp.
            Spacer(modifier = Modifier.fillMaxHeight(0.33f))
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.Transparent),
                color = Color.Transparent
            ) {
                // The snapshot list is passed on as is, so changes to it recompose the message
                // list.
                MessageListContent(messages, activity)
            }
        }
    }
}
