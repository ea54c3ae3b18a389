package fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import fenvotor.com.saltim.R

/**
 * From the workspace list to one workspace, given as JSON.
 */
data class OpenWorkspaceDirections(val workspaceJson: String) : NavDirections {
    override val actionId: Int = R.id.action_IManageWorkspacesFragment_to_IManageWorkspaceFragment
    override val arguments: Bundle get() = Bundle().apply { putString("workspaceJson", workspaceJson) }
}
