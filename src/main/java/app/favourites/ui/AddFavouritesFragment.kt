/*
 * Shows a Compose screen in which the user ticks contacts to be favourites. The view model is
 * shared with the host activity and holds both the contact list and the ticked set; each row reads
 * the ticked set to draw its checkbox. Contacts are grouped by the first letter of their name, and
 * each group gets a header followed by its rows. The tick in the top bar saves the selection and
 * then finishes the host activity.
 */
package app.favourites.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Checkbox
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.favourites.viewmodel.AddFavouritesViewModel
import fenvotor.com.saltim.R

/**
 * Lists the contacts under a header per initial letter, each with a tick; confirming stores the
 * ticked contacts as the favourites and closes the screen.
 */
class AddFavouritesFragment : Fragment() {

    /**
     * Scoped to the activity, so the ticked set lives as long as the activity and is not lost when
     * this view is rebuilt.
     */
    val viewModel: AddFavouritesViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { Screen(this@AddFavouritesFragment) } }

    companion object {
        @Composable
        fun Screen(fragment: AddFavouritesFragment) {
            Column {
                // The tick action finishes the whole activity rather than popping this fragment,
                // and it saves before finishing.
                TopAppBar(
                    title = { Text(fragment.getString(R.string.favourites)) },
                    navigationIcon = { IconButton(onClick = BackPressAction(fragment), content = ComposableSingletons.backButtonIconLambda) },
                    actions = {
                        IconButton(onClick = {
                            fragment.viewModel.saveFavourites()
                            fragment.requireActivity().finish()
                        }, content = ComposableSingletons.tickIconLambda)
                    },
                )
                // The key is the upper-cased first character, so a missing or empty name goes
                // under "". groupBy keeps the order in which keys first appear: names "bob",
                // "Anna", "ben" give section B (bob, ben), then section A (Anna).
                val sections = fragment.viewModel.contacts.groupBy { it.name?.firstOrNull()?.uppercaseChar()?.toString() ?: "" }
                LazyColumn {
                    sections.forEach { (title, contacts) ->
                        item { HeaderItemContent(fragment, title).Content() }
                        // The index is counted within this section's own list, not across the
                        // whole column.
                        items(contacts.size, null, ItemKeySelector(NoOpLambda, contacts)) { index -> ContactItemsContent(contacts, fragment).Content(index) }
                    }
                }
            }
        }

        @Composable
        fun ContactItem(fragment: AddFavouritesFragment, contact: Contact) {
            val toggle = ToggleContactSelection(fragment, contact)
            // A click on the row and a change of the checkbox run the same toggle.
            Row(Modifier.fillMaxWidth().clickable(onClick = toggle).padding(8.dp)) {
                Checkbox(checked = fragment.viewModel.selectedContacts.contains(contact), onCheckedChange = { toggle() })
                // A contact without a name is shown by its jid.
                Text(contact.name ?: contact.jid, Modifier.padding(8.dp))
            }
        }

        @Composable
        fun HeaderItem(fragment: AddFavouritesFragment, title: String) {
            Text(title, Modifier.padding(8.dp))
        }
    }
}
