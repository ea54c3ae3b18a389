/*
 * Conversation activity base that injects itself once as a SingleConversationActivity. The
 * constructor registers SingleConversationContextListener, and that listener calls injectOnce once
 * a context exists.
 */
package app.conversation.callbacks;

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity;
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity;

public abstract class InjectingSingleConversationActivity extends AbstractConversationActivity {
    /**
     * Set before injecting, so repeated context events do not inject again.
     */
    public boolean injected3 = false;

    public InjectingSingleConversationActivity() {
        this.addOnContextAvailableListener(new SingleConversationContextListener(this));
    }

    @Override
    public final void injectOnce() {
        if (!this.injected3) {
            this.injected3 = true;
            ((SingleConversationInjector) this.generatedComponent()).inject((SingleConversationActivity)this);
        }
    }
}
