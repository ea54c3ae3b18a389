/*
 * A no-argument callable that, when invoked, uses the given auth fragment's navigation controller
 * to follow the action leading to the workspaces screen.
 */
package app.imanage.ui2

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.findNavController

import com.fenvotor.saltim.imanage.ui.view.fragment.IManageAuthFragment

import fenvotor.com.saltim.R

class NavigateToWorkspacesAction(val fragment: IManageAuthFragment) : () -> Unit {
    override fun invoke() {
        fragment.findNavController().navigate(ActionOnlyNavDirections(
            R.id.action_IManageAuthFragment_to_IManageWorkspacesFragment))
    }
}
