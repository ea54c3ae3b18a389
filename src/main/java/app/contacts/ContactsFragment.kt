/*
 * Shows three contact pages (users, circles, favourites) in a right-to-left aware view pager with
 * a tab strip, and keeps the main activity's floating action button matched to the selected page.
 * onCreateView builds the pager adapter and a tab listener that calls updateFabForTab. onResume
 * makes the same call for the current tab and registers with EventBus, and onPause unregisters.
 * The toolbar search item hides the tab strip when selected and shows it again when its action
 * view collapses.
 */
package app.contacts

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.events.BroadcastEvents
import app.main.listeners.AddFavouritesClickListener
import app.main.listeners.ClientInvitesClickListener
import com.duolingo.open.rtlviewpager.RtlViewPager
import com.google.android.material.tabs.TabLayout
import com.fenvotor.saltim.ui.main.MainActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import fenvotor.com.saltim.R

/**
 * Contact screens.
 */
class ContactsFragment : Fragment(), View.OnTouchListener {

    /**
     * These three are assigned in onCreateView, so reading them before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragmentPager: RtlViewPager
    lateinit var pagerAdapter: ContactsPagerAdapter
    private lateinit var addressTabs: TabLayout

    // Subscriber method so the fragment can be registered with EventBus.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doNothing(event: BroadcastEvents) {
    }

    /**
     * Positions follow the adapter's page order. Page 0 shows the invite button only when the
     * stored CAN_INVITE flag is true, and the flag counts as false when it was never stored. Page
     * 1 never has a button. Any other value shows the add-favourite button, including 2 and the -1
     * that selectedTabPosition gives when no tab is selected.
     */
    private fun updateFabForTab(tab: Int) {
        val activity = (this.requireActivity() as MainActivity)
        when (tab) {
            0 ->
                if(activity.viewModel!!.preferenceService.getBoolean("CAN_INVITE", false)) {
                    activity.fab!!.setOnClickListener(ClientInvitesClickListener(activity))
                    activity.fab!!.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_add_user_fab))
                    activity.showFab()
                } else {
                    activity.hideFab()
                }
            1 -> activity.hideFab()
            else -> {
                activity.showFab();
                activity.fab!!.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.add_favourite_fab))
                activity.fab!!.setOnClickListener(AddFavouritesClickListener(activity))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu is not called, so the search item would never be
        // added.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_toolbar_contact, menu)
        // The first item of the inflated menu gets this listener. Collapsing its action view
        // restores the tab strip that onOptionsItemSelected hid, and returning true from both
        // callbacks lets the expand and collapse go ahead.
        menu.getItem(0).setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                addressTabs.visibility = View.VISIBLE
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }
        })
        // The cast throws ClassCastException if the search item's action view is not a SearchView.
        val searchView = menu.findItem(R.id.menu_search).actionView as SearchView
        val closeButton = searchView.findViewById<ImageView>(androidx.biometric.R.id.search_close_btn)
        closeButton.setImageResource(R.drawable.ic_clear)
        closeButton.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
        val searchText = searchView.findViewById<EditText>(androidx.biometric.R.id.search_src_text)
        searchText.setTextColor(resources.getColor(R.color.white))
        // Walk the SearchView's inner layouts down to its SearchAutoComplete to set the hint.
        val searchBar = searchView.getChildAt(0) as LinearLayout
        // The child indices are fixed positions inside the SearchView layout; if that layout
        // differs, these casts throw.
        val searchEditFrame = searchBar.getChildAt(2) as LinearLayout
        val searchPlate = searchEditFrame.getChildAt(1) as LinearLayout
        (searchPlate.getChildAt(0) as SearchView.SearchAutoComplete).hint = getString(R.string.search) + "..."
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD and IME_ACTION_SEARCH
        searchText.inputType = 144
        searchText.imeOptions = 3
        searchView.setOnQueryTextListener(SearchQueryListener(this))
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_address_book, container, false)
        fragmentPager = view.findViewById(R.id.fragment_pager)
        val noResultsLayout: LinearLayout = view.findViewById(R.id.no_results_layout)
        addressTabs = view.findViewById(R.id.address_tabs)
        addressTabs.setTabTextColors(resources.getColor(R.color.white), resources.getColor(R.color.white))
        // Pages are created under childFragmentManager, so they are nested in this fragment rather
        // than in the activity.
        pagerAdapter = ContactsPagerAdapter(view.context, childFragmentManager)
        fragmentPager.adapter = pagerAdapter
        // Tabs are built from the adapter's count, and their labels come from getPageTitle.
        addressTabs.setupWithViewPager(fragmentPager)
        val tabListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    updateFabForTab(tab.position)
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                updateFabForTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        }
        addressTabs.addOnTabSelectedListener(tabListener)
        activity?.setTitle(resources.getString(R.string.contacts))
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_search) {
            // Returning true marks the click handled; the tabs stay hidden until the search view
            // collapses or the fragment resumes.
            addressTabs.visibility = View.GONE
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // The isRegistered checks keep register and unregister paired across repeated pause and
        // resume, since EventBus rejects registering the same subscriber twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Each resume shows the tab strip and sets the button for the current tab, even if search
        // had hidden the tabs.
        addressTabs.visibility = View.VISIBLE
        updateFabForTab(addressTabs.selectedTabPosition)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning false leaves the touch unconsumed, so other handlers still receive it.
        return false
    }

    class ContactsPagerAdapter(
        private val context: Context,
        fragmentManager: FragmentManager
    ) : FragmentPagerAdapter(fragmentManager) {

        /**
         * Created once per adapter; this order must match getPageTitle and the positions used by
         * updateFabForTab.
         */
        private val fragments: ArrayList<BaseContactFragment> =
            arrayListOf(ContactsFragment2(), CirclesFragment(), FavouritesFragment())

        override fun getCount(): Int {
            return 3
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Any position outside 0 to 2 falls back to the users title.
            val titleRes = when (position) {
                0 -> R.string.users
                1 -> R.string.circles
                2 -> R.string.favourites
                else -> R.string.users
            }
            return context.getString(titleRes)
        }
    }
}
