/*
 * Contract for the object that BaseInjectingActivity's generated component is cast to; it receives
 * the activity to inject into.
 */
package app.conversation.callbacks;

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity;

public interface ActivityInjector {
    void inject(AbstractConversationActivity activity);
}
