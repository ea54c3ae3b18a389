/*
 * Button handler that burns every conversation through the MessageBurner it holds, whichever
 * button index is passed in.
 */
package app.dialogs2;

import android.content.DialogInterface;

import app.burn.MessageBurner;

public final class ActionClickListener implements DialogInterface.OnClickListener {
  public final MessageBurner callback;

  public ActionClickListener(MessageBurner messageBurner) {
    callback = messageBurner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    callback.burnAllConversations();
  }
}
