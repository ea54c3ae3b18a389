/*
 * Contract for the generated component that injects into a SingleConversationActivity;
 * InjectingSingleConversationActivity uses it.
 */
package app.conversation.callbacks;

import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity;

public interface SingleConversationInjector {
    void inject(SingleConversationActivity activity);
}
