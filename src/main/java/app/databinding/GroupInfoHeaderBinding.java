/*
 * Abstract binding for a group info header with a title, an avatar group and a subtitle. It also
 * carries two bindable variables, a GroupMember contact and a
 * GroupInfoActivity.ParticipantsAdapterCallback. The getters return the stored fields directly,
 * while the setters are left to subclasses, which decide how the values reach the views.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.fenvotor.saltim.db.GroupMember;
import com.fenvotor.saltim.ui.activities.GroupInfoActivity;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;
import com.fenvotor.saltim.ui.custom.SaltTextView;

public abstract class GroupInfoHeaderBinding extends ViewDataBinding {
  public GroupInfoHeaderBinding(Object _bindingComponent, View _root,
      SaltTextView titleText, AvatarViewGroup avatarGroup, SaltTextView subtitleText) {
    super(_bindingComponent, _root, 0);
    this.titleText = titleText;
    this.avatarGroup = avatarGroup;
    this.subtitleText = subtitleText;
  }

  public abstract void setGroupInfo(@Nullable GroupInfoActivity.ParticipantsAdapterCallback groupInfo);

  @Nullable
  public GroupInfoActivity.ParticipantsAdapterCallback getGroupInfo() {
    return mGroupInfo;
  }

  @NonNull
  public final SaltTextView titleText;

  @Bindable
  public GroupMember mContact;

  @Bindable
  public GroupInfoActivity.ParticipantsAdapterCallback mGroupInfo;

  @NonNull
  public final AvatarViewGroup avatarGroup;

  @NonNull
  public final SaltTextView subtitleText;

  public abstract void setContact(@Nullable GroupMember contact);

  @Nullable
  public GroupMember getContact() {
    return mContact;
  }
}
