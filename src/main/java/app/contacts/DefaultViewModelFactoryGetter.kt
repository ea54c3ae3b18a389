/*
 * Picks the ViewModel factory. It uses the lazily resolved owner's default factory when the owner
 * provides one, otherwise the fragment's. Reading owner.value resolves the Lazy only when a
 * factory is needed.
 */
package app.contacts

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class DefaultViewModelFactoryGetter(
    private val fragment: Fragment,
    private val owner: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = when (owner.value) {
        is HasDefaultViewModelProviderFactory -> (owner.value as HasDefaultViewModelProviderFactory).defaultViewModelProviderFactory
        else -> fragment.defaultViewModelProviderFactory
    }
}
