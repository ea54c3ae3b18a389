package com.fenvotor.saltim.imanage.ui.view.fragment

import app.imanage.ui.FolderListAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.fenvotor.saltim.imanage.network.entities.FoldersData
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageSharedViewModel
import imanage.coroutines.subFoldersCoroutine
import dagger.hilt.android.AndroidEntryPoint
import app.databinding.FoldersSummaryBinding
import app.dialogs.ContactDialogOwner
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.imanage.ui2.BaseFragment2
import app.imanage.ui2.IManageFolderFragmentArgs
import app.imanage.ui2.IManageFolderToDetailsAction
import fenvotor.com.saltim.R
import timber.log.Timber

/**
 * This fragment shows the sub-folders of an iManage folder that is passed in through the
 * navigation arguments. Tapping a folder navigates into it, the list can be filtered with the
 * search menu item and the folder summary offers an export button.
 */
@AndroidEntryPoint
class IManageFolderFragment : BaseFragment2() {

    private lateinit var binding: FoldersSummaryBinding

    private val navArgs: IManageFolderFragmentArgs by navArgs()
    val viewModel: IManageFolderFragmentViewModel by viewModels()
    val sharedViewModel: IManageSharedViewModel by activityViewModels()

    /**
     * Holds the full, unfiltered list so the search listener can refilter from it after each query
     * change.
     */
    private val folders = ArrayList<FoldersData>()

    /**
     * Adapter for folder list
     */
    @Inject
    lateinit var folderAdapter: FolderListAdapter

    /**
     * Dialog service used for showing opening dialogs / messages
     */
    @Inject
    lateinit var dialogService: ContactDialogOwner

    //************************************************************************
    //region Fragment overrides

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    // onCreateOptionsMenu is only called if onCreate called setHasOptionsMenu(true)
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Add search menu
        inflater.inflate(R.menu.menu_search, menu)

        // Initialise and configure the search button
        menu.findItem(R.id.actionSearch)?.let { item ->
            (item.actionView as SearchView).setOnQueryTextListener(queryListener)
        }
    }

    var uploadDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for the fragment
        binding = FoldersSummaryBinding.inflate(
            inflater,
            container,
            false
        )
        // Created on each view creation because it needs the current activity.
        uploadDialog = ContactDialogOwner.createLoadingDialog(requireActivity(), "Uploading...")

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // flow the data through
        // we will get the folders data out of the navArgs
        viewModel.folder = navArgs.folderJson.let {
            // Assigned before the sub-folder coroutine is launched below with this view model.
            Gson().fromJson(it, FoldersData::class.java)
        }

        //
        // Handle user input
        //
        folderAdapter.onItemClick = { item ->
            Timber.i("Tapped folder: ${item.name}")
            findNavController().navigate(IManageFolderToDetailsAction(Gson().toJson(item)))
        }
        // connect the folder list to the recycler view
        binding.folderList.let { list ->
            list.layoutManager = LinearLayoutManager(requireContext())
            list.adapter = folderAdapter
        }

        // bind the folder to the summary view
        val data = navArgs.folderJson.let {
            Gson().fromJson(it, FoldersData::class.java)
        }
        binding.summaryView.bindFolder(data)
        binding.summaryView.setExportClickListener {
            // launchWhenStarted suspends the export work while the fragment is below STARTED.
            lifecycleScope.launchWhenStarted {
                exportOptions()
            }
        }

        //
        // handle updates
        //
        viewModel.foldersLiveData.observe(viewLifecycleOwner) { list ->
            // cache the folders list
            folders.clear()
            // Clear then add replaces the cache instead of appending to it.
            folders.addAll(list)

            // update the UI now
            if (list.isEmpty())
                // An empty result only logs, so the adapter keeps the list it last showed.
                Timber.i("No folders returned")
            else {
                folderAdapter.setFolders(list)
            }
        }

        //
        // and while you're at it, prepare the title for the activity bar
        //
        val activity = navArgs.folderJson.let {
            Gson().fromJson(it, FoldersData::class.java)
        }.name
        (requireActivity() as IManageHostActivity).setTitle(activity)

        //
        // start the coroutine
        //
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher in viewModelScope, so it is tied to the view model's
            // lifetime rather than this view's.
            viewModel.subFoldersCoroutine()
        }

    }
    //endregion

    private val queryListener =
        object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?) = false

            override fun onQueryTextChange(query: String?): Boolean {
                if (query.isNullOrEmpty())
                    // A null or empty query restores the full cached list.
                    folderAdapter.setFolders(folders)
                else
                    folderAdapter.setFolders(folders.filter { it.name.contains(query, true) })
                // Returning false leaves the SearchView to apply its default handling.
                return false
            }
        }

}
