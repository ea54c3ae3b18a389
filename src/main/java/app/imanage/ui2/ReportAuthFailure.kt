/*
 * A no-argument callable that shows an authentication failure toast and then finishes the
 * fragment's host activity.
 */
package app.imanage.ui2

import com.fenvotor.saltim.imanage.ui.view.fragment.IManageAuthFragment

import ui.showToast

class ReportAuthFailure(val fragment: IManageAuthFragment) : () -> Unit {
    override fun invoke() {
        fragment.showToast("Could not authenticate")
        fragment.requireActivity().finish()
    }
}
