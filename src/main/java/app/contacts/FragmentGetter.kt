/*
 * Returns the same fragment on every call, as a no-argument function.
 */
package app.contacts

import androidx.fragment.app.Fragment

class FragmentGetter(private val fragment: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
