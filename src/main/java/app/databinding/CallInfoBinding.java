/*
 * Abstract binding for a call information screen. It holds the app bar, status and duration texts,
 * progress views, the end button and the surrounding layouts, plus a bindable BackupViewModel. The
 * views come in through the constructor and stay fixed for the binding's life. Only callInfo
 * changes, and it is set through the abstract setCallInfo.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.fenvotor.saltim.ui.custom.SaltTextView;

import viewmodel.BackupViewModel;

public abstract class CallInfoBinding extends ViewDataBinding {

    public static final int layoutId = 0;

    @NonNull public final AppBarLayout appBar;
    @NonNull public final ImageView icon;
    @NonNull public final SaltTextView actionText;
    @NonNull public final RelativeLayout contentLayout;
    @NonNull public final ProgressBar progress;
    @NonNull public final SaltTextView progressTitleText;
    @NonNull public final LinearLayout progressLayout;
    @NonNull public final LinearLayout durationLayout;
    @NonNull public final SaltTextView statusText;
    @NonNull public final Button endButton;
    @NonNull public final LinearLayout topLayout;
    @NonNull public final ConstraintLayout detailsLayout;
    @NonNull public final SaltTextView durationText;

    @Bindable public BackupViewModel callInfo;

    /**
     * Arguments are assigned to fields by position, so saltTextView1 becomes actionText and
     * saltTextView4 becomes durationText. Several parameters share a type, so a swapped argument
     * still compiles and binds the wrong view.
     */
    public CallInfoBinding(
            Object component, View view,
            AppBarLayout appBarLayout, ImageView imageView, SaltTextView saltTextView1,
            RelativeLayout relativeLayout, ProgressBar progressBar, SaltTextView saltTextView2,
            LinearLayout linearLayout, LinearLayout linearLayout1, SaltTextView saltTextView3,
            Button button, LinearLayout linearLayout2, ConstraintLayout constraintLayout,
            SaltTextView saltTextView4
    ) {

        // Tells the base class to track six local observable fields.
        super(component, view, 6);
        this.appBar = appBarLayout;
        this.icon = imageView;
        this.actionText = saltTextView1;
        this.contentLayout = relativeLayout;
        this.progress = progressBar;
        this.progressTitleText = saltTextView2;
        this.progressLayout = linearLayout;
        this.durationLayout = linearLayout1;
        this.statusText = saltTextView3;
        this.endButton = button;
        this.topLayout = linearLayout2;
        this.detailsLayout = constraintLayout;
        this.durationText = saltTextView4;
    }

    /**
     * Accepts null, so the bound model can be cleared.
     */
    public abstract void setCallInfo(@Nullable BackupViewModel viewModel);
}
