/*
 * Declares the view holder for a screen with an app bar over a content layout, plus a bindable
 * summary view model. CallDetailsActivityBinding implements setSummaryViewModel, which stores the
 * model and schedules the loading state to be rebound.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

import app.device.PreferenceService;

public abstract class SummaryAppBarBinding extends ViewDataBinding {

    @NonNull
    public final AppBarLayout appBar;
    @NonNull
    public final LinearLayout contentLayout;

    @Bindable
    public PreferenceService summaryViewModel;

    public static final int DEFAULT_TAG = 0;

    public SummaryAppBarBinding(Object _bindingComponent, View _root, AppBarLayout appBar, LinearLayout contentLayout) {
        super(_bindingComponent, _root, 0);
        this.appBar = appBar;
        this.contentLayout = contentLayout;
    }

    public abstract void setSummaryViewModel(@Nullable PreferenceService summaryViewModel);
}
