/*
 * Confirm handler that wipes all call history. It burns contacts through MessageBurner, deletes
 * every call row and every conference participant row, then posts BurntAllEvent so that
 * subscribers can react.
 */
package app.dialogs2;

import android.content.DialogInterface;

import app.burn.MessageBurner;
import app.calls.CallManager2;

import com.fenvotor.saltim.db.DatabaseManager;

import org.greenrobot.eventbus.EventBus;
import timber.log.Timber;

import app.events.BurntAllEvent;

public final class BurnCallRecordsClickListener implements DialogInterface.OnClickListener {
  public final MessageBurner callback;
  public final CallManager2 records;

  public BurnCallRecordsClickListener(MessageBurner messageBurner, CallManager2 callManager) {
    callback = messageBurner;
    records = callManager;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    Timber.v("Confirm Clicked: Burn all call records");
    // The contact burn runs first, before the call and participant tables are cleared.
    callback.burnAllContacts();
    records.getCallDao().deleteAll();
    DatabaseManager.getConferenceParticipantDao().deleteAll();
    // Posted last, after all the delete calls have returned.
    EventBus.getDefault().post(new BurntAllEvent());
  }
}
