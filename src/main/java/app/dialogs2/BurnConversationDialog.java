/*
 * Shows a non-cancelable confirmation for burning the conversation with the given jid, and picks
 * the title and message by conversation type. Confirm passes the repositories, resolver and burner
 * to BurnClickListener; cancel does nothing beyond the dialog's own dismissal.
 */
package app.dialogs2;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.burn.MessageBurner;
import app.calls.ContactRepository;
import app.groupchat.RecipientResolver;
import app.messages.MessageRepository;

import fenvotor.com.saltim.R;

public final class BurnConversationDialog extends AlertDialog {
    public BurnConversationDialog(FragmentActivity activity, String jid, Context context, MessageBurner callback, MessageRepository messageRepository, RecipientResolver recipientResolver, ContactRepository contactRepository) {
        super(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog);
        String title;
        int message;
        // A plain jid takes the group branch, which uses the conversation title together with the
        // group message.
        if (RecipientResolver.Companion.isPlainJid(jid)) {
            title = context.getResources().getString(R.string.dialog_burn_conversation_title);
            message = R.string.dialog_burn_group_message;
        } else {
            // For any other jid, the title depends on whether a contact exists. For example, a jid
            // that findContactByJid finds gets the conversation title, while an unknown jid gets
            // the burn-delete title. Both cases use the conversation message.
            boolean hasInfoForJid = contactRepository.findContactByJid(jid) != null;
            title = context.getResources().getString(hasInfoForJid ? R.string.dialog_burn_conversation_title : R.string.burn_delete_title);
            message = R.string.dialog_burn_conversation_message;
        }
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm, new BurnClickListener(contactRepository, jid, callback, recipientResolver, messageRepository));
        builder.setNegativeButton(R.string.cancel, new NoOpClickListener2());
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // The color listener needs the built dialog because its buttons can only be reached once
        // the dialog is shown.
        dialog.setOnShowListener(new DialogButtonColorListener5(dialog, activity));
        dialog.show();
    }
}
