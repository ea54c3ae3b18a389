/*
 * Declares the typed view holder for a call header layout. It keeps the avatar, details container
 * and title views, plus two bindable values, a call participant and a call detail view model, for
 * a concrete subclass to turn into view state. inflate builds the layout and returns its binding.
 * The participant is written through setCallEntry and read back through getCallEntry.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity;
import com.fenvotor.saltim.db.CallParticipant;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;
import com.fenvotor.saltim.ui.custom.SaltTextView;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;
import android.view.ViewGroup;

public abstract class CallDetailHeaderBinding extends ViewDataBinding {

    @NonNull
    public final AvatarViewGroup avatarView;
    @NonNull
    public final ConstraintLayout detailsLayout;
    @NonNull
    public final SaltTextView titleView;

    @Bindable
    public CallParticipant mCallEntry;
    @Bindable
    public CallDetailActivity.CallDetailViewModel callViewModel;

    public CallDetailHeaderBinding(Object _bindingComponent, View _root, AvatarViewGroup avatarView, ConstraintLayout detailsLayout, SaltTextView titleView) {
        // Zero is the count of observable fields this binding tracks, so no field listeners are
        // registered.
        super(_bindingComponent, _root, 0);
        this.avatarView = avatarView;
        this.detailsLayout = detailsLayout;
        this.titleView = titleView;
    }

    public abstract void setCallEntry(@Nullable CallParticipant callEntry);

    @Nullable
    public CallParticipant getCallEntry() {
        return mCallEntry;
    }

    public static final int DEFAULT_TAG = 0;

    @NonNull
    public static CallDetailHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the global default binding component; with attachToRoot false, root only supplies
        // layout parameters and the inflated view is not added to it.
        return ViewDataBinding.<CallDetailHeaderBinding>inflateInternal(inflater, R.layout.row_conference_member_participant, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }
}
