/*
 * Conversation activity base that injects itself once as a GroupConversationActivity. The
 * constructor registers GroupConversationContextListener2, and that listener calls injectOnce when
 * a context is available.
 */
package app.conversation.callbacks;

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity;
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity;

public abstract class InjectingGroupConversationActivity extends AbstractConversationActivity {
    /**
     * Set before injecting, so any later call becomes a no-op.
     */
    public boolean injected2 = false;

    public InjectingGroupConversationActivity() {
        this.addOnContextAvailableListener(new GroupConversationContextListener2(this));
    }

    @Override
    public final void injectOnce() {
        if (!this.injected2) {
            this.injected2 = true;
            ((GroupConversationInjector) this.generatedComponent()).inject((GroupConversationActivity)this);
        }
    }
}
