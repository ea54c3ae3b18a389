/*
 * androidx Fragment implements ViewModelStoreOwner, so casting the getter's fragment holds.
 */
package app.contacts

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerGetter(private val getter: FragmentGetter) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = getter.invoke() as ViewModelStoreOwner
}
