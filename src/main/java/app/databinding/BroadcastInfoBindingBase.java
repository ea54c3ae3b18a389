/*
 * Declares the views of the broadcast info layout and a bindable view model for a subclass to
 * bind. The constructor stores each view as a final field, and the 2 passed to ViewDataBinding
 * reserves two observed-field slots, which BroadcastInfoBinding uses for the stats and loading
 * LiveData. inflate builds the layout with no parent and without attaching it, and returns the
 * binding typed as this base.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvotor.saltim.ui.custom.SaltTextView;
import com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;

public abstract class BroadcastInfoBindingBase extends ViewDataBinding {
    @NonNull
    public final SaltTextView readStatsView;
    @NonNull
    public final RecyclerView messageList;
    @NonNull
    public final SaltTextView readCountView;
    @NonNull
    public final SaltTextView deliveredCountView;
    @NonNull
    public final SaltTextView readPercentView;
    @NonNull
    public final SaltTextView deliveredPercentView;
    @NonNull
    public final SaltTextView sentCountView;
    @NonNull
    public final SaltTextView sentPercentView;
    @NonNull
    public final SaltTextView deliveredLabel;
    @NonNull
    public final SaltTextView sentLabel;
    @NonNull
    public final SwipeRefreshLayout refreshLayout;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final SaltTextView titleView;
    /**
     * Written by the subclass's setViewModel; getViewModel reads it without taking the lock.
     */
    @Bindable
    public BroadcastInfoViewModel mViewModel;
    /**
     * The parameter order must match the order in which the subclass passes its mapped views;
     * every view is annotated non-null.
     */
    public BroadcastInfoBindingBase(Object _bindingComponent, View _root, SaltTextView readStatsView, RecyclerView messageList, SaltTextView readCountView, SaltTextView deliveredCountView, SaltTextView readPercentView, SaltTextView deliveredPercentView, SaltTextView sentCountView, SaltTextView sentPercentView, SaltTextView deliveredLabel, SaltTextView sentLabel, SwipeRefreshLayout refreshLayout, Toolbar toolbar, SaltTextView titleView) {
        super(_bindingComponent, _root, 2);
        this.readStatsView = readStatsView;
        this.messageList = messageList;
        this.readCountView = readCountView;
        this.deliveredCountView = deliveredCountView;
        this.readPercentView = readPercentView;
        this.deliveredPercentView = deliveredPercentView;
        this.sentCountView = sentCountView;
        this.sentPercentView = sentPercentView;
        this.deliveredLabel = deliveredLabel;
        this.sentLabel = sentLabel;
        this.refreshLayout = refreshLayout;
        this.toolbar = toolbar;
        this.titleView = titleView;
    }
    public abstract void setViewModel(@Nullable BroadcastInfoViewModel viewModel);

    public static final int layoutVersion = 0;

    /**
     * Returns null until a view model has been set.
     */
    @Nullable
    public BroadcastInfoViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static BroadcastInfoBindingBase inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the caller must add the returned root view to
        // a hierarchy itself.
        return ViewDataBinding.<BroadcastInfoBindingBase>inflateInternal(inflater, R.layout.activity_broadcast_info, null, false,
                DataBindingUtil.getDefaultComponent());
    }
}
