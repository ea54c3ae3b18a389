package app.imanage.ui2

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Argument of the workspace screen: the chosen workspace as JSON.
 */
data class WorkspaceFragmentArgs(val workspaceJson: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WorkspaceFragmentArgs =
            WorkspaceFragmentArgs(requireNotNull(bundle.getString("workspaceJson")) { "workspaceJson is missing" })
    }
}
