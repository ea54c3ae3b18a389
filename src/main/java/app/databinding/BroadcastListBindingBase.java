package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvotor.saltim.ui.custom.SaltTextView;

/**
 * Base of the broadcast channel screen (activity_broadcast_channel): the post list, the empty
 * text, the toolbar and its title. The layout binds no expressions.
 */
public abstract class BroadcastListBindingBase extends ViewDataBinding {
    @NonNull
    public final RecyclerView broadcastRecycler;
    @NonNull
    public final SaltTextView noBroadcastsText;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final SaltTextView titleText;

    protected BroadcastListBindingBase(Object _bindingComponent, View _root, RecyclerView broadcastRecycler,
            SaltTextView noBroadcastsText, Toolbar toolbar, SaltTextView titleText) {
        super(_bindingComponent, _root, 0);
        this.broadcastRecycler = broadcastRecycler;
        this.noBroadcastsText = noBroadcastsText;
        this.toolbar = toolbar;
        this.titleText = titleText;
    }
}
