/*
 * Lists invites with the cleaned-up contact point, an alias and two buttons per row. Incoming
 * invites get view type 1 and a PendingInviteViewHolder, whose buttons answer with "reject" or
 * "accept". Other invites get InviteViewHolder, whose buttons send "revoke" or construct an
 * InviteResponseTask with true. Both holder types start the response task with the contact point
 * stored during bind. invites must be assigned before the list is laid out, because getItemCount
 * reads its size directly.
 */
package app.chat.broadcast;

import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.invite.InviteResponseTask;
import app.profile.AppConfig;

import com.fenvotor.saltim.db.Invite;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import fenvotor.com.saltim.R;

public final class InviteListAdapter extends RecyclerView.Adapter
{
    public List<Invite> invites;
    public final String currentAccount;


    public InviteListAdapter(final String currentAcc)
    {
        this.currentAccount = currentAcc;
    }


    @Override
    public int getItemCount()
    {
        return invites.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Incoming invites get type 1, which onCreateViewHolder maps to PendingInviteViewHolder.
        return invites.get(position).getIncoming() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
    {
        final InviteViewHolder viewHolder = (InviteViewHolder) holder;
        final Invite invite = invites.get(position);
        // This server suffix is stripped from the contact point before it is shown.
        final String host = ("@" + AppConfig.getXmppHost());
        viewHolder.email = invite.getContact_point();

        // Incoming rows have their own view type, so the tick icon set here is never carried into
        // an outgoing row when a holder is recycled.
        if (invite.getIncoming())
            viewHolder.acceptButton.setImageDrawable(viewHolder.itemView.getResources().getDrawable(R.drawable.ic_tick));

        String user = "";

        switch (invite.getInvite_type())
        {
            case 1:
                user = (invite.getContact_point().replace(host, "").replace("_at_mobile.no", ""));
                break;

            case 0:
                user = (invite.getContact_point().replace(host, "").replace("_at_", "@"));
                break;
        }

        String alias = invite.getAlias();
        if (alias == null) alias = "";

        // The alias is hidden when it already contains the shown user. An empty user is contained
        // in every alias, so invites of other types always take this branch.
        if (alias.contains(user))
        {
            viewHolder.aliasText.setVisibility(View.GONE);
            viewHolder.emailText.setTextColor(viewHolder.itemView.getResources().getColor(R.color.mainText));
            // The single-argument setTextSize uses scaled-pixel units, while the restore below
            // uses the raw pixel size captured from the layout.
            viewHolder.emailText.setTextSize(16f);
        }
        else
        {
            // Recycled holders must get back the layout's original look, so the values captured at
            // construction are restored here.
            viewHolder.aliasText.setVisibility(viewHolder.defaultAliasVisibility);
            viewHolder.emailText.setTextColor(viewHolder.defaultEmailColors);
            viewHolder.emailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.defaultEmailSize);
        }

        viewHolder.aliasText.setText(alias);
        viewHolder.emailText.setText(user);

        // The holder itself handles both buttons and tells them apart by view id.
        viewHolder.rejectButton.setOnClickListener(viewHolder);
        viewHolder.acceptButton.setOnClickListener(viewHolder);
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(
                        R.layout.row_email_invite,
                        parent,
                        false);

        // Both holder types inflate the same row_email_invite layout; they differ only in the
        // responses their buttons send.
        if (viewType == 1)
        {
            return new PendingInviteViewHolder(view);
        }
        else
        {
            return new InviteViewHolder(view);
        }
    }

    public class InviteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public final TextView emailText;
        public final TextView aliasText;
        public final FloatingActionButton rejectButton;
        public final FloatingActionButton acceptButton;
        public String email;
        /**
         * These three fields capture the inflated layout's values before any bind changes them, so
         * bind can undo its alias-hidden styling.
         */
        private final int defaultAliasVisibility;
        private final ColorStateList defaultEmailColors;
        private final float defaultEmailSize;


        public InviteViewHolder(@NonNull final View itemView)
        {
            super(itemView);
            emailText = itemView.findViewById(R.id.row_email);
            aliasText = itemView.findViewById(R.id.row_alias);
            rejectButton = itemView.findViewById(R.id.negative_button);
            acceptButton = itemView.findViewById(R.id.positive_button);
            defaultAliasVisibility = aliasText.getVisibility();
            defaultEmailColors = emailText.getTextColors();
            defaultEmailSize = emailText.getTextSize();
        }

        @Override
        public void onClick(View view)
        {
            // Responds to the invite stored in email by the last bind.
            switch (view.getId())
            {
                case R.id.negative_button:
                    new InviteResponseTask(email, "revoke").execute();
                    break;
                case R.id.positive_button:
                    new InviteResponseTask(email, true).execute();
                    break;
            }
        }
    }


    /**
     * Holder for incoming invites: the same layout, but the buttons answer the invite instead of
     * revoking it.
     */
    public final class PendingInviteViewHolder extends InviteViewHolder
    {
        public PendingInviteViewHolder(@NonNull final View itemView)
        {
            super(itemView);
        }

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.negative_button:
                    new InviteResponseTask(email, "reject").execute();
                    break;
                case R.id.positive_button:
                    new InviteResponseTask(email, "accept").execute();
                    break;
            }
        }
    }
}
