/*
 * Shows the roster circles as a list and narrows them by a contact-name query. updateContacts
 * loads every stored circle with the visible contacts on the IO dispatcher, then builds a fresh
 * adapter and picks the switcher child on the main thread; refreshRunnable only calls it.
 * filterContacts works the other way: it finds contacts whose names match, gathers their circles,
 * and passes one item per circle name to the current adapter.
 */
package app.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.calls.RosterCircleRepository
import app.chat.broadcast.CirclesAdapter
import app.circles.CircleItem
import com.fenvotor.saltim.RosterCache
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.ui.custom.SaltTextView
import com.fenvotor.saltim.ui.fragments.ContactListFragmentBase
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import fenvotor.com.saltim.R
import timber.log.Timber
import ui.ViewHelpers

class CirclesFragment : ContactListFragmentBase() {

    override val handlerThreadName = "get_circles_handler_thread"

    override val  refreshRunnable = Runnable {
        updateContacts()
    }

    private lateinit var inviteButton: Button

    private lateinit var inviteContactsText: SaltTextView

    lateinit var circlesAdapter: CirclesAdapter

    @Inject
    lateinit var rosterCircleRepository: RosterCircleRepository

    private var circles: List<CircleItem> = emptyList()

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun createCirclesView(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.fragment_circle, container, false)

        inviteButton = rootView.findViewById(R.id.invite_button)
        inviteContactsText = rootView.findViewById(R.id.invite_contacts)

        recyclerView = rootView.findViewById(R.id.circleRecycler)
        loadedSwitcher = rootView.findViewById(R.id.loaded_switcher)
        // Child 1 is shown when the roster cache has entries, child 0 otherwise; updateContacts
        // later resets this from the loaded circles instead.
        loadedSwitcher.displayedChild = if (RosterCache.entries.isNotEmpty()) DEFAULT_INDEX + 1 else DEFAULT_INDEX

        ViewHelpers.setViewVisible(inviteButton, allowInvites())
        ViewHelpers.setViewVisible(inviteContactsText, allowInvites())

        // Starts from whatever circles holds, which is empty until updateContacts has finished
        // once.
        circlesAdapter = CirclesAdapter(requireContext(), circles)
        recyclerView.adapter = circlesAdapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        return rootView
    }

    override fun filterContacts(query: String) {
        val contacts = contactRepository.getVisibleContacts()

        // A contact with a null name never matches; an empty query matches every named contact.
        val filteredContacts = contacts.filter { contact ->
            contact.name?.contains(query, ignoreCase = true) ?: false
        }

        // Filters and updates the shown circle and it's recipient dependent on the query
        val filteredCircles = mutableSetOf<Circle>()
        filteredContacts.forEach {
            filteredCircles.addAll(rosterCircleRepository.getCirclesFor(it.jid))
        }

        if (filteredCircles.isNotEmpty()) {
            val items = ArrayList<CircleItem>();

            val uniqueFilteredCircleNames = HashSet<String?>();

            // add returns false for a name already seen, so only the first circle with each name
            // survives, in set insertion order; circles named Work, Home, Work give Work, Home.
            val circles = filteredCircles.filter {
                uniqueFilteredCircleNames.add(it.name)
            }

            items.addAll( circles.map {
                // Every item gets the whole list of matching contacts, not just those belonging to
                // that circle.
                circle -> CircleItem(circle, filteredContacts, 0)
            })

            circlesAdapter.setParentList(items, true)

            circlesAdapter.notifyDataSetChanged()

            // Matching circles found, hide the no results message
            noResultsLayout.visibility = View.GONE
        } else {
            // No matching circles, show the no results message
            noResultsLayout.visibility = View.VISIBLE
        }
    }

    fun updateContacts() {

        // The block is suspended until the fragment's lifecycle reaches at least STARTED.
        lifecycleScope.launchWhenStarted {
            Timber.i("SA-UpdateContacts")
            // The stored roster circles, each with the visible contacts it may show.
            circles = withContext(Dispatchers.IO) {
                val contacts = contactRepository.getVisibleContacts()
                rosterCircleRepository.rosterCircleDao.loadAll().map { CircleItem(it, contacts, 0) }
            }

            withContext(Dispatchers.Main) {
                // A new adapter replaces the old one rather than updating it, so later
                // filterContacts calls act on this instance.
                circlesAdapter = CirclesAdapter(requireContext(), circles)
                recyclerView.adapter = circlesAdapter
                loadedSwitcher.displayedChild = if (circles.isNotEmpty()) DEFAULT_INDEX + 1 else DEFAULT_INDEX
            }
        }
    }
}
