/*
 * Contract for the generated component that injects into a GroupConversationActivity;
 * InjectingGroupConversationActivity casts to it.
 */
package app.conversation.callbacks;

import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity;

public interface GroupConversationInjector {
    void inject(GroupConversationActivity activity);
}
