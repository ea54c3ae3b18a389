package app.contacts

import androidx.appcompat.widget.SearchView
import timber.log.Timber

/**
 * Forwards each query change to the page the pager currently shows. Every page must be a
 * BaseContactFragment, or the cast throws.
 */
class SearchQueryListener(private val owner: ContactsFragment) : SearchView.OnQueryTextListener {
    override fun onQueryTextChange(newText: String): Boolean {
        val fragment = owner.pagerAdapter.getItem(owner.fragmentPager.currentItem)
        (fragment as BaseContactFragment).filterContacts(newText)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        Timber.d("onQueryTextSubmit: $query")
        return true
    }
}
