/*
 * Binds the video call screen and the call action buttons layout included in it. The constructor
 * locates every view, keeps the root and the included binding, and invalidates both; only the
 * included binding receives data. setProfile, also reached through setVariable with id 5, stores a
 * CallActionButtons value as mProfile and sets bit 0x1, while invalidateAll sets bit 0x2.
 * executeBindings clears the bits under the lock and passes the profile to the buttons when either
 * bit is set. It enables the buttons only after a full invalidation, then runs their own pending
 * bindings.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import app.calls2.CallActionButtons;

import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

import org.webrtc.SurfaceViewRenderer;

import fenvotor.com.saltim.R;

public final class VideoCallBinding2 extends ProfileBindingBase {
    @Nullable
    public static final IncludedLayouts includedLayouts;
    @Nullable
    public static final SparseIntArray viewIdIndex;
    public long dirtyFlags;

    @Nullable
    public final CallActionButtonsBinding callActionButtons;

    static {
        // Thirty-two slots match the view array; the include entry places the action buttons
        // layout in slot 1 under the root in slot 0.
        includedLayouts = new IncludedLayouts(32);
        includedLayouts.setIncludes(
                0,
                new String[]{"layout_call_action_buttons"},
                new int[]{1},
                new int[]{R.layout.layout_call_action_buttons});
        // Ids map to slots 2 to 31, leaving slots 0 and 1 for the root and the included layout.
        viewIdIndex = new SparseIntArray();
        viewIdIndex.put(R.id.bottom_video_view, 2);
        viewIdIndex.put(R.id.top_video_view, 3);
        viewIdIndex.put(R.id.center_guideline, 4);
        viewIdIndex.put(R.id.top_guideline, 5);
        viewIdIndex.put(R.id.bottom_guideline, 6);
        viewIdIndex.put(R.id.bottom_guideline_max, 7);
        viewIdIndex.put(R.id.start_guideline, 8);
        viewIdIndex.put(R.id.end_guideline, 9);
        viewIdIndex.put(R.id.two_way_placeholder, 10);
        viewIdIndex.put(R.id.called_user_avatar, 11);
        viewIdIndex.put(R.id.camera_off_incoming, 12);
        viewIdIndex.put(R.id.empty_view, 13);
        viewIdIndex.put(R.id.callers_avatar, 14);
        viewIdIndex.put(R.id.back_button, 15);
        viewIdIndex.put(R.id.info_button, 16);
        viewIdIndex.put(R.id.poor_network_details, 17);
        viewIdIndex.put(R.id.poor_network_title, 18);
        viewIdIndex.put(R.id.poor_network_message, 19);
        viewIdIndex.put(R.id.call_details, 20);
        viewIdIndex.put(R.id.call_type_icon, 21);
        viewIdIndex.put(R.id.call_status, 22);
        viewIdIndex.put(R.id.caller_name, 23);
        viewIdIndex.put(R.id.call_duration, 24);
        viewIdIndex.put(R.id.tap_for_info, 25);
        viewIdIndex.put(R.id.conference_participants_list, 26);
        viewIdIndex.put(R.id.end_button, 27);
        viewIdIndex.put(R.id.answer_button, 28);
        viewIdIndex.put(R.id.guideline_buttons_top, 29);
        viewIdIndex.put(R.id.guideline_buttons_bottom, 30);
        viewIdIndex.put(R.id.guideline_action_buttons_end, 31);
    }

    public VideoCallBinding2(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        this(root, bindingComponent, mapBindings(bindingComponent, root, 32, includedLayouts, viewIdIndex));
    }

    private VideoCallBinding2(View root, DataBindingComponent bindingComponent, Object[] objects) {
        super(bindingComponent, root, (ConstraintLayout) objects[0]);
        // Temporary; invalidateAll at the end of the constructor replaces it with 0x2.
        this.dirtyFlags = -1L;
        // Views of the layout that are not kept in fields; only their types are checked
        ImageView answerButton = (ImageView) objects[28];
        ImageButton backButton = (ImageButton) objects[15];
        Guideline bottomGuideline = (Guideline) objects[6];
        Guideline bottomGuidelineMax = (Guideline) objects[7];
        SurfaceViewRenderer bottomVideoView = (SurfaceViewRenderer) objects[2];
        LinearLayout callDetails = (LinearLayout) objects[20];
        TextView callDuration = (TextView) objects[24];
        TextView callStatus = (TextView) objects[22];
        AvatarViewGroup callTypeIcon = (AvatarViewGroup) objects[21];
        AvatarViewGroup calledUserAvatar = (AvatarViewGroup) objects[11];
        TextView callerName = (TextView) objects[23];
        AvatarViewGroup callersAvatar = (AvatarViewGroup) objects[14];
        ConstraintLayout cameraOffIncoming = (ConstraintLayout) objects[12];
        Guideline centerGuideline = (Guideline) objects[4];
        RecyclerView conferenceParticipantsList = (RecyclerView) objects[26];
        SurfaceViewRenderer emptyView = (SurfaceViewRenderer) objects[13];
        ImageView endButton = (ImageView) objects[27];
        Guideline endGuideline = (Guideline) objects[9];
        Guideline guidelineActionButtonsEnd = (Guideline) objects[31];
        Guideline guidelineButtonsBottom = (Guideline) objects[30];
        Guideline guidelineButtonsTop = (Guideline) objects[29];
        ImageButton infoButton = (ImageButton) objects[16];
        LinearLayout poorNetworkDetails = (LinearLayout) objects[17];
        TextView poorNetworkMessage = (TextView) objects[19];
        TextView poorNetworkTitle = (TextView) objects[18];
        Guideline startGuideline = (Guideline) objects[8];
        TextView tapForInfo = (TextView) objects[25];
        Guideline topGuideline = (Guideline) objects[5];
        SurfaceViewRenderer topVideoView = (SurfaceViewRenderer) objects[3];
        ConstraintLayout twoWayPlaceholder = (ConstraintLayout) objects[10];
        // Has to be set before invalidateAll, which calls invalidateAll on it. setContainedBinding
        // makes it a child of this binding.
        this.callActionButtons = (CallActionButtonsBinding) objects[1];
        this.setContainedBinding(this.callActionButtons);
        ((ConstraintLayout) objects[0]).setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public final void setProfile(@Nullable CallActionButtons profile) {
        // mProfile is held by the base class. The dirty bit is set under the lock, so a pass
        // running at the same time either sees it or leaves it for the next pass.
        this.mProfile = profile;
        synchronized (this) {
            this.dirtyFlags |= 1L;
        }
        // 5 is the id this binding uses for the profile, the same one setVariable accepts.
        this.notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public final void executeBindings() {
        final long dirtyFlags;
        synchronized (this) {
            // Reading and clearing together ensures a bit set by a concurrent setter is not lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final CallActionButtons profile = this.mProfile;
        // Example: setProfile on an already bound screen leaves flags at 0x1, which passes the 0x3
        // mask, so the new profile, possibly null, is handed to the buttons.
        if ((dirtyFlags & 0x3L) != 0x0L) this.callActionButtons.setViewModel(profile);
        // Only bit 0x2, the full invalidation, enables the buttons, so a profile change alone does
        // not touch their enabled state.
        if ((dirtyFlags & 0x2L) != 0x0L) this.callActionButtons.setEnabled(Boolean.TRUE);
        // Always runs, so changes pending only in the buttons are applied in this same pass.
        executeBindingsOn(this.callActionButtons);
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // Pending work in either binding counts, so the screen reports pending while the
            // buttons have unapplied changes.
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }
        if (this.callActionButtons.hasPendingBindings()) return true;
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x2L;
        }
        // Invalidates the child too, so the next pass rebinds the buttons fully along with this
        // binding's bit.
        this.callActionButtons.invalidateAll();
        this.requestRebind();
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final Object o, final int fieldId) {
        // No observable fields are tracked here, so no field change causes a rebind.
        return false;
    }

    @Override
    public final void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        // Forwarded so the included buttons observe with the same lifecycle owner as this screen.
        super.setLifecycleOwner(lifecycleOwner);
        this.callActionButtons.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public final boolean setVariable(final int variableId, @Nullable final Object o) {
        boolean b = true;
        // Ids other than 5 return false, signalling that the variable is not defined for this
        // layout.
        if (5 == variableId) {
            this.setProfile((CallActionButtons) o);
        } else {
            b = false;
        }
        return b;
    }
}
