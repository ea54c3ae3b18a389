package com.fenvotor.saltim.imanage.ui.view.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import app.databinding.FragmentImanageAuthBinding
import app.imanage.ui2.BaseFragment3
import app.imanage.ui2.NavigateToWorkspacesAction
import app.imanage.ui2.ReportAuthFailure
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel
import fenvotor.com.saltim.R
import imanage.coroutines.retrieveTokensCoroutine

/**
 * First screen of the export: signs in to the document-management service in the browser (OAuth),
 * exchanges the code for tokens, fetches the user's info and goes on to the workspaces. A failed
 * or cancelled sign-in reports the failure and closes the export.
 */
class IManageAuthFragment : BaseFragment3() {

    private val viewModel: IManageAuthFragmentViewModel by viewModels()
    private lateinit var binding: FragmentImanageAuthBinding

    private val signIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            ReportAuthFailure(this).invoke()
            return@registerForActivityResult
        }
        viewModel.iManageService.handleAuthResponse(data) { response, _ ->
            if (response == null) {
                ReportAuthFailure(this).invoke()
            } else {
                viewModel.handleAuthResponse(response, {
                    // With the tokens stored, the user info (customer id) is fetched before the
                    // workspaces open.
                    viewModel.retrieveTokensCoroutine(viewModel.iManageService.authState!!,
                        NavigateToWorkspacesAction(this), ReportAuthFailure(this))
                }, ReportAuthFailure(this))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_imanage_auth, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) signIn.launch(viewModel.iManageService.buildAuthIntent())
    }
}
