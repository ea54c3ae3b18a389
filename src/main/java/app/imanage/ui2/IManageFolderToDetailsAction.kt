package app.imanage.ui2

import android.os.Bundle
import androidx.navigation.NavDirections
import fenvotor.com.saltim.R

/**
 * From a folder to one of its sub-folders, given as JSON.
 */
data class IManageFolderToDetailsAction(val folderJson: String) : NavDirections {
    override val actionId: Int = R.id.action_IManageFolderFragment_self
    override val arguments: Bundle get() = Bundle().apply { putString("folderJson", folderJson) }
}
