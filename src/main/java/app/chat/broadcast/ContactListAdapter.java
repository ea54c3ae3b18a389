/*
 * Shows contacts as rows with a name, an avatar and optional letter headers. The list is either
 * handed in through setContacts or reloaded from the repository's visible contacts, and both paths
 * redraw every row. onBindViewHolder decides whether a row opens a new letter group by comparing
 * first letters while ignoring case, and passes the upper-cased letter as the header text. The row
 * holder shows that header, the name and the avatar, and forwards taps on the contact layout to
 * clickListener with the bound contact. getItemId uses each contact's id.
 */
package app.chat.broadcast;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.profile.AppConfig;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.db.Contact;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import fenvotor.com.saltim.R;

public class ContactListAdapter extends RecyclerView.Adapter
{
    public final LayoutInflater inflater;
    /**
     * Must be set before any row is tapped; ContactViewHolder.onClick calls it without a null
     * check.
     */
    public OnContactClickListener clickListener;
    public List<Contact> contacts;


    public interface OnContactClickListener
    {
        void onContactClick(final Contact contact);
    }

    public interface RowBinder<T>
    {
        /**
         * Argument order is header text, header flag, then contact, which is the reverse of
         * ContactViewHolder's own three-argument bind.
         */
        void bind(final String headerTitle, final boolean showHeaderTitle, final Contact object);
    }

    public ContactListAdapter(final ContextWrapper context)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setContacts(final List<Contact> data)
    {
        // The adapter keeps the given list itself, and the notify call rebinds every visible row.
        contacts = data;
        notifyDataSetChanged();
    }

    public void reloadContacts()
    {
        // Replaces whatever list setContacts gave with the repository's visible contacts.
        contacts = SaltIMApplication.AppHelper.getInstance().contactRepository.getVisibleContacts();
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount()
    {
        return (contacts != null) ? contacts.size() : 0;
    }

    @Override
    public final long getItemId(final int position)
    {
        // With a non-empty list the row id is the contact's id; an empty list falls back to the
        // default id.
        return (contacts.size() > 0)
                ? contacts.get(position).getId()
                : super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
    {
        final Contact item = contacts.get(position);
        // A null entry binds nothing, so a recycled holder keeps showing what it showed before.
        if (item != null)
        {
            // Row 0 always gets a separator. Any other row gets one only when the previous contact
            // has a non-empty name whose first letter differs, ignoring case. For example, "Adam"
            // then "anna" compares "A" with "a", which match, so there is no separator, and "A" is
            // still passed as the header text.
            boolean showSeparator = (position != 0)
                    ? (contacts.get(position - 1) != null
                    && contacts.get(position - 1).getName() != null
                    && !contacts.get(position - 1).getName().isEmpty()
                    && !String.valueOf(contacts.get(position - 1).getName().charAt(0))
                    .equalsIgnoreCase(String.valueOf(item.getName().charAt(0))))
                    : true;


            if (holder instanceof ContactListAdapter.ContactViewHolder)
            {
                ((ContactViewHolder) holder).bind(
                        item,
                        showSeparator,
                        String.valueOf(item.getName().charAt(0)).toUpperCase());
            }
            else
            {
                ((RowBinder) holder).bind(
                        String.valueOf(item.getName().charAt(0)).toUpperCase(),
                        showSeparator,
                        item);
            }
        }
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        // Every row uses the header_contact layout; attachToRoot is false because RecyclerView
        // attaches the view itself.
        return new ContactListAdapter.ContactViewHolder(
                inflater.inflate(
                        R.layout.header_contact,
                        parent,
                        false));
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder
            implements RowBinder<Contact>,
            View.OnClickListener
    {
        public final TextView headerTitle;
        public final TextView rowTitle;
        public final AvatarViewGroup avatar;
        public Contact contact;

        public ContactViewHolder(@NonNull final View view)
        {
            super(view);
            headerTitle = view.findViewById(R.id.header_title);
            final ConstraintLayout contactLayout = view.findViewById(R.id.contact_layout);
            // The whole contact layout takes taps, not just the title.
            contactLayout.setOnClickListener(this);
            rowTitle = view.findViewById(R.id.row_title);
            avatar = view.findViewById(R.id.avatar);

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

        /**
         * Adapts the RowBinder argument order to the three-argument bind below.
         */
        public void bind(final String headerText, final boolean showHeaderTitle, final Contact object)
        {
            bind(object, showHeaderTitle, headerText);
        }

        public void bind(
                @NonNull final Contact ContactObj,
                final boolean showHeaderTitle,
                final String headerText)
        {
            contact = ContactObj;

            // A header needs both the flag and non-empty text; otherwise it is removed from layout
            // with GONE.
            if (showHeaderTitle && headerText != null && !headerText.isEmpty())
            {
                headerTitle.setText(headerText);
                headerTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                headerTitle.setVisibility(View.GONE);
            }

            final String title = ContactObj.getName();
            rowTitle.setText(title);
            // The avatar is reloaded on every bind, so recycled rows show the new contact's
            // picture.
            avatar.loadContact(ContactObj);
        }

        @Override
        public void onClick(final View view)
        {
            // Reports the contact from the most recent bind of this holder.
            clickListener.onContactClick(contact);
        }
    }
}
