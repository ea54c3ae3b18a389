/*
 * Extends ContactListAdapter so the user can tick contacts. Rows are favourites first, then the
 * rest: the first favouritesCount rows share one "favourites" header, and later rows get letter
 * headers. selectionMode hides rows that lack a capability, and the letter-header test walks back
 * past such hidden rows so a header moves to the next visible row. Tapping a row toggles it in the
 * selected set, subject to maxSelection and, in modes 1 and 4, conference-call checks. Each tap
 * then redraws all rows and calls selectionListener.onSelectionChanged.
 */
package app.chat.broadcast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.broadcast.ContactListAdapter.ContactViewHolder;
import app.profile.AppConfig;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.db.Contact;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import fenvotor.com.saltim.R;

public final class SelectableContactAdapter extends ContactListAdapter
{
    /**
     * Must be non-null before any row is tapped; onClick calls it unchecked.
     */
    public SelectionListener selectionListener;
    /**
     * The selection lives here rather than in the rows, so it survives rebinds and reloads of the
     * list.
     */
    public final HashSet<Contact> selected;
    /**
     * Integer.MAX_VALUE by default, so the size check in onClick never stops a pick unless a
     * caller lowers it.
     */
    public int maxSelection;
    /**
     * -1 hides no rows. 0 hides contacts with neither messaging capability nor the service flag. 1
     * and 4 hide contacts without call capability.
     */
    public int selectionMode = -1;
    /**
     * The number of leading rows treated as favourites; onBindViewHolder assumes they fill
     * positions 0 to favouritesCount - 1.
     */
    public int favouritesCount;

    public interface SelectionListener
    {
        void onSelectionChanged();
        void onMaxReached(final int max);
    }

    public SelectableContactAdapter(final FragmentActivity activity)
    {
        super(activity);
        // Counts every repository favourite until a list is set or reloaded.
        favouritesCount = SaltIMApplication.AppHelper.getInstance().contactRepository.getFavouriteContacts().size();
        selected = new HashSet<>();
        maxSelection = Integer.MAX_VALUE;
    }

    @Override
    public final void setContacts(final @NonNull List<Contact> data)
    {
        contacts = data;
        int fav = 0;

        // Counts the repository favourites present in data, which only matches the header layout
        // when data puts them first. For example, data holding 3 of 5 favourites gives
        // favouritesCount 3, so rows 0 to 2 sit under the favourites header.
        for (Contact f : SaltIMApplication.AppHelper.getInstance().contactRepository.getFavouriteContacts())
            if (contacts.contains(f))
            {
                fav++;
            }

        favouritesCount = fav;
        notifyDataSetChanged();
    }

    @Override
    public final void reloadContacts()
    {
        final List<Contact> data = SaltIMApplication.AppHelper.getInstance().contactRepository.getFavouriteContacts();
        favouritesCount = data.size();
        // Non-favourites are appended to the list returned for favourites, so favourites always
        // come first after a reload.
        data.addAll(SaltIMApplication.AppHelper.getInstance().contactRepository.getNonFavouriteContacts());
        contacts = data;
        notifyDataSetChanged();
    }

    public final ArrayList<Contact> getSelectedContacts()
    {
        // A new list each call, so changing it does not change the selection.
        return new ArrayList<>(selected);
    }

    /**
     * Must stay in step with the mode checks in SelectableContactViewHolder.bind, which collapse
     * exactly these rows; otherwise headers would land on hidden rows.
     */
    private boolean isHiddenByMode(final Contact c)
    {
        switch (selectionMode)
        {
            case 0:
                return !c.hasMessagesCapability() && !c.getService();
            case 1:
            case 4:
                return !c.hasCallsCapability();
            default:
                return false;
        }
    }

    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
    {
        final Contact item = contacts.get(position);
        if (item != null)
        {
            final boolean showHeaderTitle;
            if (favouritesCount > position)
            {
                // Only row 0 shows the favourites header; the other favourite rows carry the same
                // text but keep it hidden.
                showHeaderTitle = (position == 0);

                final String headerText = SaltIMApplication.AppHelper.getInstance().getApplicationContext().getString(R.string.favourites);

                if (holder instanceof ContactListAdapter.ContactViewHolder) // Custom binding
                {
                    ((ContactViewHolder) holder).bind(
                            item,
                            showHeaderTitle,
                            headerText);
                }
                else // Generic binding
                {
                    ((RowBinder) holder).bind(
                            headerText,
                            showHeaderTitle,
                            item);
                }
            }
            else
            {

                // The first shown row after the favourites always starts a letter header. For
                // example, with favouritesCount 2 and no hidden rows, row 2 gets one and row 3
                // compares its first letter with row 2.
                final String itemName = item.getName();
                // An empty or null name gives an empty letter, which can never match a previous
                // letter.
                final String headerLetter = (itemName == null || itemName.isEmpty()) ? "" : String.valueOf(itemName.charAt(0));
                int previous = position - 1;
                // The walk stops at the favourites boundary or a null entry. For example, with
                // favouritesCount 2 and mode 1, if row 2 "Alan" lacks calls and row 3 is "Amy",
                // previous moves from 2 to 1, so Amy gets the "A" header.
                while (previous >= favouritesCount && contacts.get(previous) != null && isHiddenByMode(contacts.get(previous)))
                {
                    previous--;
                }
                // A null or unnamed previous row means no header; reaching the favourites boundary
                // means a header.
                showHeaderTitle = (previous >= favouritesCount) ?
                        (contacts.get(previous) != null
                                && contacts.get(previous).getName() != null
                                && !contacts.get(previous).getName().isEmpty()
                                && !String.valueOf(contacts.get(previous).getName().charAt(0))
                                .equalsIgnoreCase(headerLetter))
                        : true;

                if (holder instanceof ContactListAdapter.ContactViewHolder) // Custom binding
                {
                    ((ContactViewHolder) holder).bind(
                            item,
                            showHeaderTitle,
                            headerLetter.toUpperCase());
                }
                else // Generic binding
                {
                    ((RowBinder) holder).bind(
                            headerLetter.toUpperCase(),
                            showHeaderTitle,
                            item);
                }
            }
        }
    }


    @NotNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        // Every row uses the selectable layout, which carries the check box.
        return new SelectableContactViewHolder(
                inflater.inflate(
                        R.layout.row_contact_selectable,
                        parent,
                        false));
    }


    /**
     * Contact row with a selection check box.
     */
    public final class SelectableContactViewHolder extends ContactViewHolder
    {
        public final CheckBox checkBox;
        public final AvatarViewGroup avatar2;
        public final ConstraintLayout contactLayout;
        /**
         * Looks up the same header_title id as the inherited headerTitle, so both name one view,
         * and the visibility set last in bind wins.
         */
        public final TextView titleView;

        public SelectableContactViewHolder(@NonNull final View view)
        {
            super(view);
            checkBox = view.findViewById(R.id.contactCheckBox);
            // Taps fall through to the row layout, so the check box only mirrors the selected set
            // and never toggles itself.
            checkBox.setClickable(false);
            avatar2 = view.findViewById(R.id.avatar);
            contactLayout = view.findViewById(R.id.contact_layout);
            contactLayout.setVisibility(View.VISIBLE);
            contactLayout.setOnClickListener(this);
            titleView = view.findViewById(R.id.header_title);


            if (AppConfig.getProfileName().equals("ENVESTNET"))
            {
                titleView.setTextColor(
                        ContextCompat.getColor(SaltIMApplication.AppHelper.getInstance().getApplicationContext(),
                                R.color.accent_envestnet));
            }
            else if (AppConfig.getProfileName().equals("WABASH"))
            {
                titleView.setTextColor(
                        ContextCompat.getColor(SaltIMApplication.AppHelper.getInstance().getApplicationContext(),
                                R.color.accent_wabash));
            }
        }

        public final void bind(final String headerTitle, final boolean showHeaderTitle, final Contact object)
        {
            bind(object, showHeaderTitle, headerTitle);
        }

        public final void bind(
                @NonNull final Contact contact,
                boolean showHeaderTitle,
                final String headerText)
        {
            // The parent bind sets the header text, name and avatar first; the mode checks below
            // may then collapse the row and drop its header.
            super.bind(contact, showHeaderTitle, headerText);
            contactLayout.setVisibility(View.VISIBLE);
            // Hidden rows get layout GONE and no header, following the same rules as
            // isHiddenByMode.
            switch (selectionMode)
            {
                case 0:
                    // Hide contacts without messaging capability unless they are a service
                    if (!contact.hasMessagesCapability() && !contact.getService())
                    {
                        contactLayout.setVisibility(View.GONE);
                        showHeaderTitle = false;
                    }
                    break;
                case 1:
                    if (!contact.hasCallsCapability())
                    {
                        contactLayout.setVisibility(View.GONE);
                        showHeaderTitle = false;
                    }
                    break;
                case 4:
                    if (!contact.hasCallsCapability())
                    {
                        contactLayout.setVisibility(View.GONE);
                        showHeaderTitle = false;
                    }
                    break;
                default:
                    contactLayout.setVisibility(View.VISIBLE);
            }


            // Decides the header's final visibility, overriding what the parent bind set on the
            // same view.
            if (showHeaderTitle)
            {
                titleView.setVisibility(View.VISIBLE);
            }
            else
            {
                titleView.setVisibility(View.GONE);
            }


            // The checked state is read from the set on every bind, so the redraw after a tap
            // updates every check box.
            boolean isChecked = selected.contains(contact);
            checkBox.setChecked(isChecked);
            avatar2.loadContact(contact);
        }

        @Override
        public void onClick(final View view)
        {
            // A tap on a selected contact always removes it; the limit and conference checks below
            // only apply when adding.
            boolean isChecked = selected.contains(contact);
            if (isChecked)
            {
                selected.remove(contact);
            }
            else
            {
                final int size = selected.size();
                // For example, with maxSelection 3 and three contacts selected, onMaxReached(3)
                // fires and the method returns with no redraw and no selection-changed callback.
                if ((size >= maxSelection))
                {
                    selectionListener.onMaxReached(maxSelection);
                    return;
                }
                // In mode 1 the first pick is always added. Any later pick needs conference-call
                // capability, and the second pick also needs the already-selected contact to have
                // it. For example, picking A without that capability and then B with it shows A's
                // name in a toast and adds nothing.
                if (selectionMode == 1)
                {
                    if (selected.size() > 0 && (!contact.hasConferenceCallsCapability()))
                    {
                        Toast.makeText(SaltIMApplication.AppHelper.getInstance().getApplicationContext(), contact.getName() + " " + SaltIMApplication.AppHelper.getInstance().getApplicationContext().getString(R.string.does_not_support_conf_calls_short), Toast.LENGTH_SHORT).show();
                    }
                    else if (selected.size() == 1)
                    {
                        for (Contact c : selected)
                        {
                            if (!c.hasConferenceCallsCapability())
                            {
                                Toast.makeText(SaltIMApplication.AppHelper.getInstance().getApplicationContext(), c.getName() + " " + SaltIMApplication.AppHelper.getInstance().getApplicationContext().getString(R.string.does_not_support_conf_calls_long), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                selected.add(contact);
                            }
                        }
                    }
                    else
                    {
                        selected.add(contact);
                    }

                }
                else if (selectionMode == 4)
                {
                    // Mode 4 requires conference-call capability even for the first pick.
                    if (!contact.hasConferenceCallsCapability())
                    {
                        Toast.makeText(SaltIMApplication.AppHelper.getInstance().getApplicationContext(), contact.getName() + " " + SaltIMApplication.AppHelper.getInstance().getApplicationContext().getString(R.string.does_not_support_conf_calls_short), Toast.LENGTH_SHORT).show();

                    }
                    else
                    {
                        selected.add(contact);
                    }

                }
                else
                {
                    selected.add(contact);
                }
            }

            // Runs after a rejected add as well, so the listener is notified even when nothing
            // changed.
            notifyDataSetChanged();
            final SelectionListener listener = selectionListener;
            getSelectedContacts();
            listener.onSelectionChanged();
        }
    }
}
