/*
 * Shows favourite contacts in a RecyclerView. The loader copies the repository's favourites into a
 * new local list and posts the adapter update to the main looper. refreshFavourites reloads on the
 * main thread and swaps the list with a no-results layout. filterContacts narrows the favourites
 * by name.
 */
package app.contacts

import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat.broadcast.ContactListAdapter
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.fragments.ListFragmentBase
import fenvotor.com.saltim.R

/**
 * A fragment listing the favourite contacts.
 */
class FavouritesFragment : ListFragmentBase() {
    /**
     * Shown when there are no favourites or no filter match. The recycler is hidden in the same
     * refresh.
     */
    lateinit var noResultsLayout: LinearLayout

    override fun getThreadName() = "get_favourites_handler_thread"

    /**
     * Each run builds its own list and hands it to the adapter on the main looper. Unlike
     * refreshFavourites, it does not change the visibility of either view.
     */
    override fun createLoadRunnable() = Runnable {
        val _contacts = arrayListOf<Contact>()
        _contacts.addAll(contactRepository!!.getFavouriteContacts())
        Handler(Looper.getMainLooper()).post {
            contactAdapter!!.setContacts(_contacts)
            contactAdapter!!.notifyDataSetChanged()
        }
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_favourites, container, false)
        contactRecycler = view.findViewById(R.id.contact_list)
        loadedSwitcher = view.findViewById(R.id.loaded_switcher)
        noResultsLayout = view.findViewById(R.id.no_results_layout)

        contactAdapter = ContactListAdapter(context as ContextWrapper?)

        contactAdapter!!.clickListener = this
        contactRecycler!!.adapter = contactAdapter!!
        contactRecycler!!.layoutManager = LinearLayoutManager(view.context)
        return view
    }

    /**
     * The two posts run in order on the main thread. The first redraws with the adapter's current
     * data. The second reads the favourites from the repository and sets visibility. With zero
     * favourites the recycler becomes GONE and noResultsLayout VISIBLE.
     */
    fun refreshFavourites() {
        Handler(Looper.getMainLooper()).post { contactAdapter!!.notifyDataSetChanged() }
        Handler(Looper.getMainLooper()).post {
            val _contacts = arrayListOf<Contact>()
            _contacts.addAll(contactRepository!!.getFavouriteContacts())
            contactAdapter!!.setContacts(_contacts)
            contactRecycler!!.visibility =
                if (_contacts.isEmpty()) View.GONE else View.VISIBLE
            noResultsLayout!!.visibility =
                if (_contacts.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Same rule as the base filter, applied to favourites. Null or empty names never match, and
     * with no match the adapter keeps its list.
     */
    override fun filterContacts(query: String) {
        val filteredResults = arrayListOf<Contact>()

        val getcontacts = contactRepository!!.getFavouriteContacts().filter { it.name.isNullOrEmpty().not() && it.name.contains(query, ignoreCase = true) }
        filteredResults.addAll(getcontacts)
        if (filteredResults.isNotEmpty()) {
            contactAdapter!!.setContacts(filteredResults)
            contactAdapter!!.notifyDataSetChanged()
            noResultsLayout!!.visibility = View.GONE
        } else {
            noResultsLayout!!.visibility = View.VISIBLE
        }
    }
}
