package callbacks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.GroupMember

/** One row of the group chat's mention suggestions: the member at the item's index. */
class MemberItemContent(
    private val activity: GroupConversationActivity,
    private val members: SnapshotStateList<GroupMember>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        activity.GroupMember(members[index])
    }
}
