package app.imanage.ui2

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Argument of the folder screen: the chosen folder as JSON.
 */
data class IManageFolderFragmentArgs(val folderJson: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): IManageFolderFragmentArgs =
            IManageFolderFragmentArgs(requireNotNull(bundle.getString("folderJson")) { "folderJson is missing" })
    }
}
