/*
 * Shows a list of contacts as rows, each with the contact's name and, above it, an optional
 * single-letter header. onBindViewHolder decides whether a row opens a new letter group by
 * comparing its first letter with the previous row's in upper case. It then hands the contact and
 * that flag to the row holder, which shows or hides the header. Every row is inflated from
 * header_contact. A tap on a row's title calls onContactClick on the contact last bound to that
 * row, through clickListener.
 */
package app.chat.broadcast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.ContactListFragment;
import app.profile.AppConfig;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.db.Contact;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import fenvotor.com.saltim.R;

public final class ContactHeaderAdapter extends RecyclerView.Adapter
{
    public final LayoutInflater inflater;
    /**
     * Set from outside and may be null; getItemCount then reports zero rows, so nothing is bound.
     */
    public List<Contact> contacts;
    /**
     * Must hold a ContactListFragment by the time a row is tapped, because
     * HeaderViewHolder.onClick casts it to that type.
     */
    public HeaderClickListener clickListener;

    public interface HeaderClickListener
    {
    }

    public interface ItemBinder<T>
    {
        /**
         * showHeaderTitle is true when this item starts a new letter group, as computed in
         * onBindViewHolder.
         */
        void bind(final T item, final boolean showHeaderTitle);
    }

    public ContactHeaderAdapter(final FragmentActivity activity)
    {
        // The single inflater used for every row created in onCreateViewHolder.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getItemCount()
    {
        return (contacts != null) ? contacts.size() : 0;
    }

    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
    {
        // Position 0 always gets a header. Any other row gets one only when the previous contact
        // is non-null, has a non-empty name, and its upper-cased first letter differs from this
        // row's. For example, "adam" then "Anna" compares "A" with "A", so there is no header,
        // while "Bob" after "Anna" gets one. The current row's name must be non-null and non-empty
        // here, since its first character is read unchecked.
        final boolean showHeaderTitle = (position != 0)
                ?
                (contacts.get(position - 1) != null
                        && contacts.get(position - 1).getName() != null
                        && !contacts.get(position - 1).getName().isEmpty()
                        && !String.valueOf(contacts.get(position - 1).getName().charAt(0)).toUpperCase().equals(String.valueOf(contacts.get(position).getName().charAt(0)).toUpperCase()))
                : true;

        // onCreateViewHolder always returns a HeaderViewHolder; the other branch only serves
        // holders that implement ItemBinder.
        if (holder instanceof HeaderViewHolder) // Custom binding
        {
            ((HeaderViewHolder) holder).bind(
                    contacts.get(position),
                    showHeaderTitle);
        }
        else // Generic binding
        {
            ((ItemBinder) holder).bind(
                    contacts.get(position),
                    showHeaderTitle);
        }
    }

    @NotNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        return new ContactHeaderAdapter.HeaderViewHolder(
                inflater.inflate(
                        R.layout.header_contact,
                        parent,
                        false));
    }


    public final class HeaderViewHolder extends RecyclerView.ViewHolder
            implements ItemBinder<Contact>,
            View.OnClickListener
    {
        public final TextView headerTitle;
        public final TextView rowTitle;
        public Contact contact;

        public HeaderViewHolder(@NonNull final View view)
        {
            super(view);
            headerTitle = view.findViewById(R.id.header_title);
            rowTitle = view.findViewById(R.id.row_title);
            // Only the title text is clickable, not the whole row.
            rowTitle.setOnClickListener(this);

            // Profiles other than these two keep the header colour from the layout.
            if (AppConfig.getProfileName().equals("ENVESTNET"))
            {
                headerTitle.setTextColor(
                        ContextCompat.getColor(SaltIMApplication.AppHelper.getInstance().getApplicationContext(),
                                R.color.accent_envestnet));
            }
            else if (AppConfig.getProfileName().equals("WABASH"))
            {
                headerTitle.setTextColor(
                        ContextCompat.getColor(SaltIMApplication.AppHelper.getInstance().getApplicationContext(),
                                R.color.accent_wabash));
            }
        }

        public final void bind(@NonNull final Contact contactItem, final boolean showHeaderTitle)
        {
            // Kept so onClick reports the contact currently shown, even after the holder is
            // recycled.
            contact = contactItem;
            String headerText;
            if (showHeaderTitle &&
                    contactItem.getName() != null
                    && !contactItem.getName().isEmpty())
            {
                // The header shows the first character as stored, without upper-casing, so "bob"
                // gets a "b" header even though the grouping test compares in upper case.
                headerText = String.valueOf(contactItem.getName().charAt(0));

                headerTitle.setText(headerText);
                headerTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                headerTitle.setVisibility(View.GONE);
            }

            final String title = contactItem.getName();
            rowTitle.setText(title);
        }

        @Override
        public final void onClick(final View view)
        {
            ((ContactListFragment) clickListener).onContactClick(contact);
        }
    }
}
