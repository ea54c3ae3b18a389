/*
 * Declares the typed view holder for a layout with a header card holding title and subtitle text
 * and a footer card holding an action text. It only keeps references to these five views and binds
 * no variables.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

import com.fenvotor.saltim.ui.custom.SaltTextView;

public abstract class CardGridBinding extends ViewDataBinding {
    @NonNull
    public final CardView headerCard;
    @NonNull
    public final SaltTextView titleView;
    @NonNull
    public final SaltTextView subtitleView;
    @NonNull
    public final CardView footerCard;
    @NonNull
    public final SaltTextView actionView;

    public static final int DEFAULT_TAG = 0;

    public CardGridBinding(Object bindingComponent, View root, CardView headerCard, SaltTextView titleView, SaltTextView subtitleView, CardView footerCard, SaltTextView actionView) {
        // Zero observable fields are tracked, so nothing here registers field listeners.
        super(bindingComponent, root, 0);
        this.headerCard = headerCard;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.footerCard = footerCard;
        this.actionView = actionView;
    }
}
