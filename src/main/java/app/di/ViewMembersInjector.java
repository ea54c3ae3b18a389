/*
 * Fills the public service fields of custom views from the shared app component. Each inject
 * method calls get() on the matching providers when it runs, so a view has its services only after
 * its inject method has been called. The edit text receives three services, the other three views
 * receive one preference service each, and injectNothing changes nothing.
 */
package app.di;

import com.fenvotor.saltim.ui.custom.AvatarViewGroup;
import com.fenvotor.saltim.ui.custom.IManageDirectorySummaryView;
import com.fenvotor.saltim.ui.custom.SaltEditText;
import com.fenvotor.saltim.ui.custom.SaltTextView;

public final class ViewMembersInjector extends ViewInjectorBase {
    public final AppComponent component;

    public ViewMembersInjector(AppComponent component) {
        this.component = component;
    }

    @Override
    public final void injectNothing() {}

    @Override
    public final void injectSummaryView(IManageDirectorySummaryView _injected_) {
        _injected_.preferenceService = component.preferences.get();
    }

    @Override
    public final void injectEditText(SaltEditText _injected_) {
        _injected_.storageManager = component.storageManager.get();
        _injected_.settingsManager = component.settingsManager.get();
        _injected_.preferenceService = component.preferences.get();
    }

    @Override
    public final void injectTextView(SaltTextView _injected_) {
        _injected_.preferenceService = component.preferences.get();
    }

    @Override
    public final void injectAvatarView(AvatarViewGroup _injected_) {
        _injected_.preferenceService = component.preferences.get();
    }
}
