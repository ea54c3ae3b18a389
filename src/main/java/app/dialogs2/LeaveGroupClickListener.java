/*
 * Leave handler: it logs the tap and asks GroupChatNetworkUtils to leave the group whose jid the
 * held group carries. The button index passed to onClick is ignored.
 */
package app.dialogs2;

import android.content.DialogInterface;

import app.groupchat.GroupChatNetworkUtils;

import com.fenvotor.saltim.db.Group2;

import timber.log.Timber;

public final class LeaveGroupClickListener implements DialogInterface.OnClickListener {
  public final Group2 participant;

  public LeaveGroupClickListener(Group2 participant) {
    this.participant = participant;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    Timber.i("GROUP-DISBAND: User has tapped 'leave'");
    GroupChatNetworkUtils.GroupDbSync instance = GroupChatNetworkUtils.GroupDbSync.INSTANCE;
    instance.getInstance();
    // The jid alone tells the network call which group to leave.
    GroupChatNetworkUtils.leaveGroupAsync(this.participant.getJid());
  }
}
