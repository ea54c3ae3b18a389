package com.fenvotor.saltim.ui.favourites.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import app.calls.ContactRepository
import com.fenvotor.saltim.db.Contact
import events.ContactsChangedEvent
import org.greenrobot.eventbus.EventBus

/**
 * The favourites picker: every contact, the favourites ticked; confirming makes the ticked ones
 * the favourites.
 */
class AddFavouritesViewModel(private val favouritesUseCase: ContactRepository) : ViewModel() {

    val contacts: List<Contact> = favouritesUseCase.getVisibleContacts()

    val selectedContacts = mutableStateListOf<Contact>().apply { addAll(favouritesUseCase.getFavouriteContacts()) }

    /** Stores the ticked contacts as the favourites and the others as not. */
    fun saveFavourites() {
        contacts.forEach { contact ->
            val favourite = selectedContacts.contains(contact)
            if (contact.favourite != favourite) {
                contact.favourite = favourite
                contact.update()
            }
        }
        EventBus.getDefault().post(ContactsChangedEvent())
    }
}
