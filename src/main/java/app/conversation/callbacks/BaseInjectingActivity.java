/*
 * Activity base that injects itself once. The constructor registers a listener. When a context
 * becomes available, that listener calls injectOnce, which hands this activity to the generated
 * component.
 */
package app.conversation.callbacks;

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity;
import com.fenvotor.saltim.ui.activities.BaseActivity;

public abstract class BaseInjectingActivity extends BaseActivity {
    /**
     * Guard so that injection runs at most once for each instance.
     */
    public boolean injected = false;

    public BaseInjectingActivity() {
        // Registered in the constructor, so the listener is already in place before any context
        // becomes available.
        this.addOnContextAvailableListener(new GroupConversationContextListener(this));
    }

    @Override
    public void injectOnce() {
        if (!this.injected) {
            // The flag is set before injecting, so a later call is skipped even if inject throws.
            // The concrete subclass must also be an AbstractConversationActivity, and
            // generatedComponent must implement ActivityInjector; otherwise the casts throw
            // ClassCastException.
            this.injected = true;
            ((ActivityInjector) this.generatedComponent()).inject((AbstractConversationActivity) this);
        }
    }
}
