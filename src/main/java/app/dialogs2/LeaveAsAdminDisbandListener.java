/*
 * Handler for an admin who picks disband while leaving. It logs the choice and disbands the group
 * by its jid through GroupChatNetworkUtils, the same network call DisbandGroupConfirmListener
 * makes, with a different log line.
 */
package app.dialogs2;

import android.content.DialogInterface;

import app.groupchat.GroupChatNetworkUtils;

import com.fenvotor.saltim.db.Group2;

import timber.log.Timber;

public final class LeaveAsAdminDisbandListener implements DialogInterface.OnClickListener {
  public final Group2 participant;

  public LeaveAsAdminDisbandListener(Group2 participant) {
    this.participant = participant;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    Timber.i("GROUP-DISBAND: User has tapped 'disband' while leaving as an admin");
    GroupChatNetworkUtils.GroupDbSync instance = GroupChatNetworkUtils.GroupDbSync.INSTANCE;
    instance.getInstance();
    // The group is identified to the network layer by its jid alone.
    GroupChatNetworkUtils.disbandGroupAsync(this.participant.getJid());
  }
}
