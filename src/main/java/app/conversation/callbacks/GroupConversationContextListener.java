/*
 * Forwards the context-available event to the BaseInjectingActivity it was built with, which
 * starts that activity's one-time injection; the context argument itself is not used.
 */
package app.conversation.callbacks;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class GroupConversationContextListener implements OnContextAvailableListener {
  public final BaseInjectingActivity activity;

  public GroupConversationContextListener(BaseInjectingActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onContextAvailable(Context context) {
    activity.injectOnce();
  }
}
