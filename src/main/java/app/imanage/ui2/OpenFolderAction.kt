package app.imanage.ui2

import android.os.Bundle
import androidx.navigation.NavDirections
import fenvotor.com.saltim.R

/**
 * From a workspace to one of its folders, given as JSON.
 */
data class OpenFolderAction(val folderJson: String) : NavDirections {
    override val actionId: Int = R.id.action_IManageWorkspaceFragment_to_IManageFolderFragment
    override val arguments: Bundle get() = Bundle().apply { putString("folderJson", folderJson) }
}
