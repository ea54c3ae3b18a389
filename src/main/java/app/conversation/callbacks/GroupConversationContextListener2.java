/*
 * Passes the context-available callback on to InjectingGroupConversationActivity.injectOnce, so
 * the activity is injected once its context is ready. The context argument is ignored, and the
 * activity's flag absorbs repeated calls.
 */
package app.conversation.callbacks;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class GroupConversationContextListener2 implements OnContextAvailableListener {
  public final InjectingGroupConversationActivity activity;

  public GroupConversationContextListener2(InjectingGroupConversationActivity injectingGroupConversationActivity) {
    activity = injectingGroupConversationActivity;
  }

  @Override
  public final void onContextAvailable(Context context) {
    activity.injectOnce();
  }
}
