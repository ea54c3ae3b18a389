/*
 * Passes the context-available callback on to InjectingSingleConversationActivity.injectOnce so
 * the activity is injected when its context is ready. The context argument is unused, and
 * duplicate calls are absorbed by the activity's flag.
 */
package app.conversation.callbacks;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class SingleConversationContextListener implements OnContextAvailableListener {
  public final InjectingSingleConversationActivity activity;

  public SingleConversationContextListener(InjectingSingleConversationActivity injectingSingleConversationActivity) {
    activity = injectingSingleConversationActivity;
  }

  @Override
  public final void onContextAvailable(Context context) {
    activity.injectOnce();
  }
}
