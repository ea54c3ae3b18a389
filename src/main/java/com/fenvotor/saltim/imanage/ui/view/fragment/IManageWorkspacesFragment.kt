/*
 * Shows a searchable list of workspaces and, when one is tapped, serializes it to JSON with Gson
 * and navigates with that string as the argument. On view creation it wires the adapter's click
 * handler, observes the view model's workspace LiveData and starts a refresh on the IO dispatcher.
 * Each emission replaces the local `workspaces` copy, which the search listener filters by name.
 */
package com.fenvotor.saltim.imanage.ui.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import fenvotor.com.saltim.R
import com.fenvotor.saltim.imanage.network.entities.Workspace
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspacesFragmentViewModel
import app.databinding.RecyclerBinding
import app.imanage.ui.WorkspaceListAdapter
import fragments.BackupDecrypter
import fragments.OpenWorkspaceDirections
import imanage.coroutines.refreshWorkspaces
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Lists workspaces and navigates onward with the one the user selects.
 */
class IManageWorkspacesFragment : BackupDecrypter() {
    //region ----------VIEWMODEL----------
    private val viewModel: IManageWorkspacesFragmentViewModel by viewModels()
    //endregion ----------VIEWMODEL----------

    //region ----------PROPERTIES----------
    private val workspaceAdapter = WorkspaceListAdapter()
    private lateinit var binding: RecyclerBinding
    /**
     * Holds the full, unfiltered list from the latest emission, so clearing the search can restore
     * every item.
     */
    private val workspaces = ArrayList<Workspace>()
    //endregion ----------PROPERTIES----------

    //region ----------LIFECYCLE----------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is not invoked, so the search view never gets its
        // listener.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_search, menu)
        // The safe call skips wiring when the menu has no actionSearch item; the cast requires its
        // action view to be a SearchView.
        menu.findItem(R.id.actionSearch)
            ?.let { (it.actionView as SearchView).setOnQueryTextListener(searchListener) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = RecyclerBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The workspace is serialized to a JSON string because the navigation argument carries it
        // as text.
        workspaceAdapter.onItemClick = { workspace ->
            Timber.i("Tapped workspace: $workspace")

            // Pass workspace data as JSON string.
            val jsonData = Gson().toJson(workspace)

            findNavController().navigate(
                OpenWorkspaceDirections(jsonData)
            )
        }

        binding.recycler.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = workspaceAdapter
        }

        viewModel.workspacesLiveData.observe(viewLifecycleOwner, { response ->
            workspaces.clear()
            workspaces.addAll(response)
            // An empty response is only logged, so the adapter keeps whatever it was showing
            // before.
            if (response.isEmpty()) {
                Timber.i("No workspaces returned")
            } else {
                workspaceAdapter.setWorkspaces(response)
            }
        })

        (requireActivity() as IManageHostActivity).setTitle("Export To...")

        // Results are not returned here; they arrive through workspacesLiveData, which is observed
        // above.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.refreshWorkspaces()
        }
    }
    //endregion ----------LIFECYCLE----------

    private val searchListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            return false
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // A null or empty query restores the full list; otherwise matching ignores case, so
            // "fin" matches "Finance".
            if (newText.isNullOrEmpty()) {
                workspaceAdapter.setWorkspaces(workspaces)
            } else {
                val workspacesMatchingQuery =
                    workspaces.filter { it.name.contains(newText, ignoreCase = true) }
                workspaceAdapter.setWorkspaces(workspacesMatchingQuery)
            }
            // Returning false leaves the SearchView to apply its default handling.
            return false
        }
    }
}
