/*
 * Shows a pager of call lists with tabs bound to it, plus a toolbar burn action that asks for
 * confirmation before clearing call history. onCreate enables the options menu, and
 * onCreateOptionsMenu then adds the burn item. Selecting that item builds a dialog that cannot be
 * cancelled, and its positive button hands the burn service and call repository to
 * BurnCallRecordsClickListener. onViewCreated binds the pager and tabs, then registers a
 * CallTabsListener that reads callTabs, so both views must be assigned before that listener can
 * fire.
 */
package app.calls.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.duolingo.open.rtlviewpager.RtlViewPager
import com.google.android.material.tabs.TabLayout
import app.burn.MessageBurner
import app.calls.CallManager2
import app.calls.adapter.CallPagerAdapter
import app.dialogs2.BurnCallRecordsClickListener
import app.dialogs2.DialogButtonColorListener3
import app.dialogs2.NoOpClickListener
import fenvotor.com.saltim.R
import javax.inject.Inject

class CallTabsFragment : CallsBaseFragment() {

    lateinit var fragmentPager: RtlViewPager
    lateinit var callTabs: TabLayout

    @Inject
    lateinit var burnService: MessageBurner
    @Inject
    lateinit var callRepository: CallManager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the burn item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_toolbar_burn, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.burn_item) {
            val activity = requireActivity()
            val builder = AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog)
            builder.setTitle(R.string.confirm_burn_call_history)
            builder.setMessage(R.string.clear_call_logs_confirm_message)
            builder.setPositiveButton(R.string.confirm, BurnCallRecordsClickListener(burnService, callRepository))
            builder.setNegativeButton(R.string.cancel, NoOpClickListener())
            // The back button and taps outside the dialog do not dismiss it, so only the two
            // buttons close it.
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.setOnShowListener(DialogButtonColorListener3(dialog, activity))
            dialog.show()
            true
        } else {
            // Any other item falls through to the superclass, which supplies the result.
            super.onOptionsItemSelected(item)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().setTitle(R.string.calls)

        // Set up views.
        fragmentPager = view.findViewById(R.id.fragment_pager)
        callTabs = view.findViewById(R.id.call_tabs)

        fragmentPager.setAdapter(CallPagerAdapter(requireContext(), childFragmentManager))
        // setupWithViewPager builds the tabs from the adapter's page titles, so the adapter has to
        // be set first.
        callTabs.setupWithViewPager(fragmentPager)

        // Set the tab text colour.
        callTabs.setTabTextColors(
            ContextCompat.getColor(requireContext(), android.R.color.white),
            ContextCompat.getColor(requireContext(), android.R.color.white)
        )

        callTabs.addOnTabSelectedListener(CallTabsListener(this))
    }
}
