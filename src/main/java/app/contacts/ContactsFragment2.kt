/*
 * Lists the visible contacts. The loader runs on the base class's HandlerThread and refills the
 * shared contacts list from the repository. It then posts to the main looper to update the
 * adapter, the loading switcher and the invite controls. Those controls follow the CAN_INVITE
 * preference.
 */
package app.contacts

import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat.broadcast.ContactListAdapter
import com.fenvotor.saltim.RosterCache
import com.fenvotor.saltim.ui.custom.SaltTextView
import fenvotor.com.saltim.R
import ui.ViewHelpers.Companion.setViewVisible

class ContactsFragment2 : BaseContactFragment() {
    lateinit var inviteContactsText: SaltTextView
    lateinit var inviteButton: Button

    override fun getThreadName() = "get_contacts_handler_thread"

    /**
     * This Runnable runs off the main thread. Every view change is posted to the main looper,
     * because views may only be touched there.
     */
    override fun createLoadRunnable() = Runnable {
        contacts.clear()
        contacts.addAll(contactRepository!!.getVisibleContacts())
        Handler(Looper.getMainLooper()).post {
            contactAdapter!!.setContacts(contacts)
            contactAdapter!!.notifyDataSetChanged()
            // Moves to child 1 only when RosterCache has entries. It never switches back to 0.
            if (!RosterCache.entries.isEmpty()) loadedSwitcher!!.displayedChild = 1
            // allowInvites defaults to false, so the invite controls stay hidden unless the
            // preference is set.
            setViewVisible(inviteButton, allowInvites())
            setViewVisible(inviteContactsText, allowInvites())
        }
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_contact, container, false)
        inviteButton = view.findViewById(R.id.invite_button)
        inviteContactsText = view.findViewById(R.id.invite_contacts)
        contactRecycler = view.findViewById(R.id.contact_list)
        loadedSwitcher = view.findViewById(R.id.loaded_switcher)
        contactAdapter =
            ContactListAdapter(context as ContextWrapper?)

        contactAdapter!!.clickListener = this

        // The first state comes from RosterCache: child 1 if it has entries, otherwise child 0.
        // The later load may then move it to 1.
        loadedSwitcher!!.displayedChild = if (!RosterCache.entries.isEmpty()) 1 else 0
        setViewVisible(inviteButton, allowInvites())
        setViewVisible(inviteContactsText, allowInvites())

        contactAdapter = ContactListAdapter(context as ContextWrapper?)

        contactAdapter!!.clickListener = this
        // The adapter assigned just above, with this fragment as its click listener, backs the
        // vertical list.
        contactRecycler!!.adapter = contactAdapter!!
        contactRecycler!!.layoutManager = LinearLayoutManager(requireContext())
        return view
    }
}
