package app.mpop3;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.fenvotor.saltim.ui.mpop.MPopHostActivity;

/**
 * Context listener that injects the host activity's dependencies once its context is available.
 */
public final class MPopContextListener implements OnContextAvailableListener {
    public final MPopHostBase host;

    public MPopContextListener(MPopHostBase host) {
        this.host = host;
    }

    @Override
    public final void onContextAvailable(Context context) {
        MPopHostBase host = this.host;
        if (!host.injected) {
            host.injected = true;
            MPopInjectable injectable = (MPopInjectable) host.generatedComponent();
            // the host must be an MPopHostActivity
            MPopHostActivity activity = (MPopHostActivity) host;
            injectable.inject();
        }
    }
}
