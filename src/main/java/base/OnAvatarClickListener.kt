package base

import android.view.View
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity

/** A tap on the group picture offers a new photo, one from the gallery, or removing it. */
class OnAvatarClickListener(private val activity: EditGroupActivity, private val group: Group2) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.chatStore.showAvatarOptions(
            { activity.launchCameraWithPermission(activity) },
            { activity.launchGalleryWithPermission(activity) },
            if (group.isDefaultImage) null else ({ activity.viewModel.deleteGroupAvatar() }),
        )
    }
}
