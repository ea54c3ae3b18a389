/*
 * Creates one CallTypeFragment per entry of types and passes each page its type in the "CALL_TYPE"
 * argument. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed
 * state.
 */
package app.calls.adapter

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.calls.ui.CallTypeFragment
import com.fenvotor.saltim.calls.model.CallType
import fenvotor.com.saltim.R

/** The pages of the calls tab: all calls, then the missed ones. */
class CallPagerAdapter(private val context: Context, fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Page order: index 0 is all calls, index 1 is missed calls. The count, fragments and titles
     * all follow this array.
     */
    private val types = arrayOf(CallType.ALL, CallType.MISSED)

    override fun getCount(): Int = types.size

    override fun getItem(position: Int): Fragment = CallTypeFragment().apply {
        arguments = Bundle().apply { putSerializable("CALL_TYPE", types[position]) }
    }

    /**
     * Every type other than MISSED gets the all-calls title.
     */
    override fun getPageTitle(position: Int): CharSequence =
        context.getString(if (types[position] == CallType.MISSED) R.string.calls_tab_missed else R.string.calls_tab_all)
}
