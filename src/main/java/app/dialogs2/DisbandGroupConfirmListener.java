/*
 * Disband handler for the group it holds: it logs the tap and asks GroupChatNetworkUtils to
 * disband that group by its jid. The button index is ignored.
 */
package app.dialogs2;

import android.content.DialogInterface;

import app.groupchat.GroupChatNetworkUtils;

import com.fenvotor.saltim.db.Group2;

import timber.log.Timber;

public final class DisbandGroupConfirmListener implements DialogInterface.OnClickListener {
  public final Group2 participant;

  public DisbandGroupConfirmListener(Group2 participant) {
    this.participant = participant;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    Timber.i("GROUP-DISBAND: User has tapped 'disband'");
    GroupChatNetworkUtils.GroupDbSync instance = GroupChatNetworkUtils.GroupDbSync.INSTANCE;
    instance.getInstance();
    // Only the group's jid is passed to the network call.
    GroupChatNetworkUtils.disbandGroupAsync(this.participant.getJid());
  }
}
