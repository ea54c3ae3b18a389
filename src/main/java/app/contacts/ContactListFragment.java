/*
 * Shows contacts in a RecyclerView in one of two modes: favourites when the fragment was given any
 * arguments bundle, otherwise the full list with text search. onCreate creates the adapter for the
 * mode and a pending-invites dialog; onCreateView attaches the adapter and fills it through
 * refreshContacts. Between onResume and onPause the fragment is registered on EventBus, whose
 * handlers refresh the list, switch loadedSwitcher and show or hide the dialog. updateEmptyState
 * picks the switcher child from the adapter's item count and hides the invite layout once contacts
 * exist.
 */
package app.contacts;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calls.ContactRepository;
import app.chat.broadcast.ContactHeaderAdapter;
import app.chat.broadcast.ContactListAdapter;
import app.dialogs2.DismissClickListener;
import events.ContactsChangedEvent;
import app.invite.ContactsLoadedEvent;
import app.invite.InvitesChangedEvent;
import app.invite.InvitesPendingEvent;
import app.device.PreferenceService;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.db.Contact;
import com.fenvotor.saltim.db.Invite;
import com.fenvotor.saltim.ui.activities.ContactInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import fenvotor.com.saltim.R;

/**
 * A fragment representing a list of contacts.
 */
public class ContactListFragment
    extends ContactListFragmentBase
    implements
    ContactListAdapter.OnContactClickListener,
    ContactHeaderAdapter.HeaderClickListener,
    View.OnClickListener,
    TextWatcher
{

    public View noResultsLayout;
    public LinearLayout inviteLayout;
    /**
     * Child 1 is shown once contacts are loaded or the adapter has items, child 0 otherwise.
     */
    public ViewSwitcher loadedSwitcher;

    /**
     * True exactly when getArguments() was non-null in onCreate, even for an empty bundle;
     * onCreate creates only the matching one of favouritesAdapter and contactAdapter.
     */
    public Boolean favouritesMode;
    public ContactListAdapter contactAdapter;
    public ContactHeaderAdapter favouritesAdapter;
    /**
     * Nothing here assigns it; when non-null refreshContacts shows it as is, and when also
     * non-empty filterContacts searches it instead of the repository.
     */
    public List<Contact> contactList;

    /**
     * Neither this nor preferences is assigned in this class; both must be set before onResume or
     * a search reads them.
     */
    public ContactRepository contactRepository;
    public PreferenceService preferences;
    public AlertDialog pendingInvitesDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        var args = getArguments();
        favouritesMode = args != null ? true : false;

        if (favouritesMode)
        {
            favouritesAdapter = new ContactHeaderAdapter(getActivity());
            favouritesAdapter.clickListener = this;
        }
        else
        {
            contactAdapter = createContactAdapter();
            // Has to precede setAdapter in onCreateView, since RecyclerView rejects a stable-ids
            // change once the adapter has observers.
            contactAdapter.setHasStableIds(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.pending_invites));
        builder.setMessage(getString(R.string.pending_invites_description));

        builder.setPositiveButton("Manage Invites", new ManageInvitesClickListener(this));

        builder.setNegativeButton(getString(R.string.dismiss), new DismissClickListener());

        pendingInvitesDialog = builder.create();
        pendingInvitesDialog.setOnShowListener(new PendingInvitesShowListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        view = inflater.inflate(R.layout.fragment_contact, container, false);

        Button inviteButton = view.findViewById(R.id.invite_button);
        inviteLayout = view.findViewById(R.id.invite_layout);
        RecyclerView contactListView = view.findViewById(R.id.contact_list);
        loadedSwitcher = view.findViewById(R.id.loaded_switcher);
        noResultsLayout = view.findViewById(R.id.no_results_layout);

        inviteButton.setOnClickListener(this);

        contactListView.setLayoutManager(new LinearLayoutManager(getContext()));
        contactListView.setItemViewCacheSize(100);

        if (favouritesMode)
            contactListView.setAdapter(favouritesAdapter);
        else
            contactListView.setAdapter(contactAdapter);

        refreshContacts();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only favourites mode rebuilds on every resume; the full list otherwise changes through
        // ContactsChangedEvent or a search.
        if (favouritesMode)
            refreshContacts();

        // Register with the event bus
        EventBus.getDefault().register(this);

        // Show invite option
        inviteLayout.setVisibility(preferences.getBoolean("CAN_INVITE", false) ? View.VISIBLE : View.GONE);

        // Set the favourites header
        if (inviteLayout.getVisibility() == View.VISIBLE && favouritesMode)
        {
            // Reached only in favourites mode with inviting allowed: the invite rows and button
            // are hidden and no_contacts shows the empty-favourites text.
            View noPrivateContacts = inviteLayout.findViewById(R.id.no_private_contacts);
            View inviteContacts = inviteLayout.findViewById(R.id.invite_contacts);
            View inviteButton = inviteLayout.findViewById(R.id.invite_button);

            inviteContacts.setVisibility(View.GONE);
            inviteButton.setVisibility(View.GONE);
            noPrivateContacts.setVisibility(View.GONE);
            TextView noContacts = inviteLayout.findViewById(R.id.no_contacts);
            noContacts.setText(R.string.no_favourites);
        }

        // register() above delivers a stored sticky ContactsLoadedEvent immediately on the main
        // thread, hiding the invite layout before the CAN_INVITE line may show it again; this call
        // recomputes the switcher child and hides the layout again if there are items.
        updateEmptyState();
        updatePendingInvitesDialog();
    }

    @Override
    public void onPause()
    {
        // Unregister from the event bus
        EventBus.getDefault().unregister(this);

        // onResume shows the dialog again through updatePendingInvitesDialog.
        if (pendingInvitesDialog.isShowing())
            pendingInvitesDialog.dismiss();

        super.onPause();
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // An empty query first restores the repository's full visible list and hides the
        // no-results view; filtering still runs afterwards.
        if (s.length() <= 0)
        {
            noResultsLayout.setVisibility(View.GONE);
            contactAdapter.setContacts(contactRepository.getVisibleContacts());
            contactAdapter.notifyDataSetChanged();
        }

        filterContacts(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    @Override
    public void onContactClick(Contact contact)
    {
        // The contact list adapter's click listener, set in createContactAdapter, points here; the
        // info screen is keyed by getJid().
        ContactInfoActivity.start(getActivity(), contact.getJid());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(InvitesChangedEvent event)
    {
        int itemCount = favouritesMode ? favouritesAdapter.getItemCount() : contactAdapter.getItemCount();
        // Only ever shows the layout: canInvite true with 0 items makes it visible, any other case
        // leaves it as it is.
        if (event.canInvite && itemCount <= 0)
            inviteLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sticky, so a load that finished before this fragment registered is still delivered on
     * register, and it switches to child 1 whatever the item count.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ContactsLoadedEvent event)
    {
        inviteLayout.setVisibility(View.GONE);
        loadedSwitcher.setDisplayedChild(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ContactsChangedEvent event)
    {
        // The refresh must come first because updateEmptyState reads the adapters' item counts.
        refreshContacts();
        updateEmptyState();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(InvitesPendingEvent event)
    {
        updatePendingInvitesDialog();
    }

    public void updatePendingInvitesDialog()
    {
        // null counts as no invites; the isShowing checks below keep repeated events and resumes
        // from showing or dismissing twice.
        List<Invite> invites = Invite.getUnverifiedIncomingInvites();

        if (invites != null && invites.size() > 0)
        {
            if (!pendingInvitesDialog.isShowing())
                pendingInvitesDialog.show();
        }
        else
            if (pendingInvitesDialog.isShowing())
                pendingInvitesDialog.dismiss();
    }

    /**
     * Matches names case-insensitively by substring: "an" keeps "Anna" and "Joan" but drops "Bob".
     * Contacts with null or empty names are skipped, and a contact equal to one already kept is
     * added once.
     */
    public void filterContacts(String search)
    {
        final ArrayList<Contact> filteredList = new ArrayList<>();
        List<Contact> baseList;

        // Set the base list
        baseList = contactRepository.getVisibleContacts();

        // A non-empty contactList replaces the repository list as the search base; an empty one
        // falls back to it.
        if (contactList != null && !contactList.isEmpty())
            baseList = contactList;

        // Filter the base list
        for (Contact c : baseList)
        {
            if(c.getName()!=null) {
                if (!c.getName().isEmpty() && (c.getName().toLowerCase().startsWith(search.toLowerCase()) || c.getName().toLowerCase().contains(search.toLowerCase())))
                {
                    if (!filteredList.contains(c))
                        filteredList.add(c);
                }
            }
        }

        // Update the view
        if (!filteredList.isEmpty())
        {
            // With no matches the adapter keeps its previous rows and only the no-results view
            // appears.
            contactAdapter.setContacts(filteredList);
            contactAdapter.notifyDataSetChanged();
            noResultsLayout.setVisibility(View.GONE);
        }
        else
            noResultsLayout.setVisibility(View.VISIBLE);
    }

    public ContactListAdapter createContactAdapter()
    {
        ContactListAdapter adapter;

        adapter = new ContactListAdapter(getActivity());
        adapter.clickListener = this;

        return adapter;
    }

    public void refreshContacts()
    {
        if (contactList != null)
        {
            if (favouritesMode)
            {
                favouritesAdapter.contacts = contactList;
                favouritesAdapter.notifyDataSetChanged();
            }
            else
                contactAdapter.setContacts(contactList);
        }
        else
        {
            if (favouritesMode)
            {
                // Collect the favourite contacts
                favouritesAdapter.contacts = new ArrayList<>();
                // Uses the application-wide repository, not the contactRepository field, and keeps
                // contacts whose getFavourite() is true in repository order.
                for (Contact contact : SaltIMApplication.Companion.getInstance().contactRepository.getVisibleContacts())
                {
                    if (contact.getFavourite())
                        favouritesAdapter.contacts.add(contact);
                }
                favouritesAdapter.notifyDataSetChanged();
            }
            else
                contactAdapter.reloadContacts();
        }
    }

    public void updateEmptyState()
    {
        // Favourites with 3 items give child 1 and hide the invite layout; with 0 items they give
        // child 0 and show the no-results view. The full list gives 1 with any item, else 0
        // without touching the no-results view.
        int childIndex = 0;

        // Set the conditional layout display child
        if (favouritesMode)
        {
            childIndex = 1;
            if (favouritesAdapter.getItemCount() <= 0)
            {
                childIndex = 0;
                noResultsLayout.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            childIndex = 0;
            if (contactAdapter.getItemCount() > 0)
                childIndex = 1;
        }

        // Hide invite layout if we have a contact
        if (childIndex == 1)
            inviteLayout.setVisibility(View.GONE);

        loadedSwitcher.setDisplayedChild(childIndex);
    }

}
