/*
 * Shows one workspace's folders in a list that can be searched by name. The workspace JSON from
 * the navigation arguments sets three things: the view model's workspace id, the summary view and
 * the activity title. After that, a background folder load is launched, and lists are observed
 * through foldersLiveData. Each list that arrives replaces the local folders copy, and the search
 * listener filters that copy into the adapter. Tapping a folder navigates onward with that folder
 * serialized to JSON.
 */
package com.fenvotor.saltim.imanage.ui.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.DirectorySummaryBinding
import com.google.gson.Gson
import com.fenvotor.saltim.imanage.network.entities.FoldersData
import com.fenvotor.saltim.imanage.network.entities.Workspace
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspaceFragmentViewModel
import app.imanage.ui.FolderListAdapter
import app.imanage.ui2.BaseFragment3
import app.imanage.ui2.OpenFolderAction
import app.imanage.ui2.WorkspaceFragmentArgs
import imanage.coroutines.loadWorkspaceFolders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import fenvotor.com.saltim.R
import timber.log.Timber

class IManageWorkspaceFragment : BaseFragment3() {
    private val navArgs by navArgs<WorkspaceFragmentArgs>()

    private lateinit var binding: DirectorySummaryBinding
    val viewModel: IManageWorkspaceFragmentViewModel by viewModels()

    /**
     * Keeps the full last delivered list, so each search filters from unfiltered data rather than
     * from the adapter's current rows.
     */
    val folders = ArrayList<FoldersData>()
    val folderAdapter = FolderListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, so the search menu and its
        // listener would not exist.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.actionSearch)
        // If the inflated menu has no actionSearch item, nothing is attached and typing never
        // filters the list.
        if (searchItem != null) {
            (searchItem.actionView as SearchView).setOnQueryTextListener(queryListener)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val df = DataBindingUtil.inflate<DirectorySummaryBinding>(
            inflater,
            R.layout.fragment_imanage_workspace,
            container,
            false,
            DataBindingUtil.getDefaultComponent()
        )
        binding = df
        return df.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The workspace JSON is parsed here, again for the summary view and again for the title,
        // giving a separate Workspace each time. The id is set before the load below is launched.
        viewModel.currentWorkspaceId = Gson().fromJson(navArgs.workspaceJson, Workspace::class.java).id

        folderAdapter.onItemClick = { folder ->
            Timber.i("Tapped workspace: ${folder.name}")
            findNavController().navigate(OpenFolderAction(folderJson = Gson().toJson(folder)))
        }

        binding.run {
            val lm = LinearLayoutManager(requireContext())
            recycler.layoutManager = lm
            recycler.adapter = folderAdapter
        }

        binding.summaryView.bindWorkspace(Gson().fromJson(navArgs.workspaceJson, Workspace::class.java))

        // Tying the observer to viewLifecycleOwner stops deliveries once the view is destroyed, so
        // binding and the adapter are not touched afterwards.
        viewModel.foldersLiveData.observe(viewLifecycleOwner) {
            folders.clear()
            folders.addAll(it)

            // An empty list only logs a warning, and the adapter keeps its previous rows even
            // though folders is already empty.
            if (it.isEmpty()) {
                Timber.w("No folders returned")
            } else {
                folderAdapter.setFolders(it)
            }
        }

        // set title to workspace name
        val name = Gson().fromJson(navArgs.workspaceJson, Workspace::class.java).name
        (requireActivity() as IManageHostActivity).title = name

        // load the workspace's folders in the background
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            // The load runs on the IO dispatcher in the view model's scope, so it is cancelled
            // when the view model is cleared, not when the view is destroyed.
            viewModel.loadWorkspaceFolders()
        }
    }

    private val queryListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // Returning false leaves submit to the SearchView's default handling, since filtering
            // already happens on every text change.
            return false
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // A null or empty query restores the whole list, so clearing the search field shows
            // every folder again.
            val showAll = newText.isNullOrEmpty()

            if (showAll) {
                folderAdapter.setFolders(folders)
            } else {
                folderAdapter.setFolders(
                    folders.filter {
                        // Partial name match, ignoring case: "docs" matches "Docs" and
                        // "Docs archive".
                        it.name.orEmpty().contains(newText.orEmpty(), true)
                    }
                )
            }
            return false
        }
    }
}
