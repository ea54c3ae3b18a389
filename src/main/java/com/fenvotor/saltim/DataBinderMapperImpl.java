/*
 * Resolves Android data-binding requests for this app's layouts. Given a layout resource id and an
 * inflated root view, it picks the matching binding class and constructs it, and it also turns
 * tags into layout ids and binding-variable ids into names. Three static tables back it:
 * INTERNAL_LAYOUT_ID_LOOKUP turns R.layout ids into local ids 1 to 40 for the switch,
 * InnerLayoutIdLookup turns tag strings back into R.layout ids, and InnerBrLookup turns variable
 * ids 0 to 21 into names. The tag strings compared in getDataBinder are the same 40 strings used
 * as keys in InnerLayoutIdLookup, so a new layout must be added to all three places. The tables
 * are filled in static initializers and within this class are only read afterwards.
 */
package com.fenvotor.saltim;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.ActivityBackupBinding;
import app.databinding.AutoLockBinding;
import app.databinding.BackupIntroBinding;
import app.databinding.BackupPasswordBinding;
import app.databinding.BroadcastInfoBinding;
import app.databinding.BroadcastListBinding;
import app.databinding.CallActivityBinding;
import app.databinding.CallBinding;
import app.databinding.CallBinding2;
import app.databinding.CallDetailsActivityBinding;
import app.databinding.CallDetailsBinding;
import app.databinding.CallTypeBinding;
import app.databinding.CallWithPoorNetworkBinding;
import app.databinding.CardRowRecentCallDetailedBinding;
import app.databinding.ConferenceParticipantBinding;
import app.databinding.ConnectedAccountBinding;
import app.databinding.ContainerLayoutBinding;
import app.databinding.ContactDetailsBinding;
import app.databinding.ContactRowBinding;
import app.databinding.ExportDetailsBinding;
import app.databinding.FoldersBinding;
import app.databinding.FoldersBinding2;
import app.databinding.FoldersBinding3;
import app.databinding.FragmentImanageAuthBinding;
import app.databinding.GroupMemberBinding;
import app.databinding.IconTextBinding;
import app.databinding.IconTitleBinding;
import app.databinding.IncomingCallBinding;
import app.databinding.InfoItemBinding;
import app.databinding.LayoutCallActionButtonsBinding;
import app.databinding.MainBinding;
import app.databinding.MessageAttachmentBinding;
import app.databinding.NameWithContainerBinding;
import app.databinding.NoDevicesBinding;
import app.databinding.RestoreBackupBinding;
import app.databinding.SettingsBinding;
import app.databinding.TextSizeBinding;
import app.databinding.VideoCallBinding;
import app.databinding.VideoCallBinding2;
import app.databinding.ViewgroupAvatarBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fenvotor.com.saltim.R;

/**
 * Extends the androidx DataBinderMapper so the data-binding runtime can ask it for bindings; every
 * method is final and all state is static, so instances carry nothing of their own.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids run from 1 to 40 with no gaps, in alphabetical order of the layout names; 0 is kept
   * free because SparseIntArray.get returns 0 for a key it does not hold, and getDataBinder reads
   * that 0 as no match. A new layout needs a fresh positive id here, a put in the static block
   * below and a case in the switch.
   */
  private static final int LAYOUT_ACTIVITYBACKUP = 1;

  private static final int LAYOUT_ACTIVITYBACKUPINTRO = 2;

  private static final int LAYOUT_ACTIVITYBACKUPPASSWORD = 3;

  private static final int LAYOUT_ACTIVITYBROADCASTCHANNEL = 4;

  private static final int LAYOUT_ACTIVITYBROADCASTINFO = 5;

  private static final int LAYOUT_ACTIVITYCALL = 6;

  private static final int LAYOUT_ACTIVITYCALLCONFERENCELIST = 7;

  private static final int LAYOUT_ACTIVITYCALLDETAIL = 8;

  private static final int LAYOUT_ACTIVITYCONTACTINFO = 9;

  private static final int LAYOUT_ACTIVITYINCOMINGCALL = 10;

  private static final int LAYOUT_ACTIVITYINCOMINGVIDEOCALL = 11;

  /**
   * The numbers only need to be distinct and positive; their order matters nowhere, since the
   * switch refers to these constants by name.
   */
  private static final int LAYOUT_ACTIVITYMAIN = 12;

  private static final int LAYOUT_ACTIVITYRESTOREBACKUP = 13;

  private static final int LAYOUT_ACTIVITYVIDEOCALLLOCALONLY = 14;

  private static final int LAYOUT_ACTIVITYVIDEOCALLREMOTEONLY = 15;

  private static final int LAYOUT_ACTIVITYVIDEOCALLTWOWAY = 16;

  private static final int LAYOUT_CARDROWRECENTCALLDETAILED = 17;

  private static final int LAYOUT_DIALOGAUTOLOCK = 18;

  private static final int LAYOUT_FRAGMENTCALLTYPE = 19;

  private static final int LAYOUT_FRAGMENTIMANAGEAUTH = 20;

  private static final int LAYOUT_FRAGMENTIMANAGEFOLDER = 21;

  private static final int LAYOUT_FRAGMENTIMANAGESETTINGS = 22;

  private static final int LAYOUT_FRAGMENTIMANAGEWORKSPACE = 23;

  private static final int LAYOUT_FRAGMENTIMANAGEWORKSPACES = 24;

  private static final int LAYOUT_FRAGMENTMPOPDEVICES = 25;

  private static final int LAYOUT_FRAGMENTSETTINGS = 26;

  private static final int LAYOUT_INCOMINGVIDEOCALLREQUEST = 27;

  private static final int LAYOUT_INFOITEM = 28;

  private static final int LAYOUT_LAYOUTCALLACTIONBUTTONS = 29;

  private static final int LAYOUT_LAYOUTIMANAGEDIRECTORYSUMMARY = 30;

  private static final int LAYOUT_REPLYMESSAGEPREVIEW = 31;

  private static final int LAYOUT_REPLYMESSAGEUNAVAILABLEPREVIEW = 32;

  private static final int LAYOUT_ROWCIRCLECARD = 33;

  private static final int LAYOUT_ROWCONFERENCEMEMBERPARTICIPANT = 34;

  private static final int LAYOUT_ROWGROUPMEMBERPARTICIPANT = 35;

  private static final int LAYOUT_ROWIMANAGEDIRECTORY = 36;

  private static final int LAYOUT_ROWMESSAGESELECTABLE = 37;

  private static final int LAYOUT_VIDEOCALLREQUEST = 38;

  private static final int LAYOUT_VIEWCALLACTIONBUTTON = 39;

  private static final int LAYOUT_VIEWGROUPAVATAR = 40;

  /**
   * Maps R.layout resource ids to the local ids above; the initial capacity of 40 matches the 40
   * entries put in the static block.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(40);

  static {
    // Each R.layout id is put once; putting the same key twice would keep only the last local id,
    // and a layout left out here makes getDataBinder return null for it instead of building or
    // throwing.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_backup, LAYOUT_ACTIVITYBACKUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_backup_intro, LAYOUT_ACTIVITYBACKUPINTRO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_backup_password, LAYOUT_ACTIVITYBACKUPPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_broadcast_channel, LAYOUT_ACTIVITYBROADCASTCHANNEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_broadcast_info, LAYOUT_ACTIVITYBROADCASTINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_call, LAYOUT_ACTIVITYCALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_call_conference_list, LAYOUT_ACTIVITYCALLCONFERENCELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_call_detail, LAYOUT_ACTIVITYCALLDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_contact_info, LAYOUT_ACTIVITYCONTACTINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_incoming_call, LAYOUT_ACTIVITYINCOMINGCALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_incoming_video_call, LAYOUT_ACTIVITYINCOMINGVIDEOCALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_restore_backup, LAYOUT_ACTIVITYRESTOREBACKUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_video_call_local_only, LAYOUT_ACTIVITYVIDEOCALLLOCALONLY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_video_call_remote_only, LAYOUT_ACTIVITYVIDEOCALLREMOTEONLY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_video_call_two_way, LAYOUT_ACTIVITYVIDEOCALLTWOWAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.card_row_recent_call_detailed, LAYOUT_CARDROWRECENTCALLDETAILED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_autolock, LAYOUT_DIALOGAUTOLOCK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_call_type, LAYOUT_FRAGMENTCALLTYPE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_imanage_auth, LAYOUT_FRAGMENTIMANAGEAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_imanage_folder, LAYOUT_FRAGMENTIMANAGEFOLDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_imanage_settings, LAYOUT_FRAGMENTIMANAGESETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_imanage_workspace, LAYOUT_FRAGMENTIMANAGEWORKSPACE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_imanage_workspaces, LAYOUT_FRAGMENTIMANAGEWORKSPACES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_mpop_devices, LAYOUT_FRAGMENTMPOPDEVICES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_settings, LAYOUT_FRAGMENTSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.incoming_video_call_request, LAYOUT_INCOMINGVIDEOCALLREQUEST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.info_item, LAYOUT_INFOITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_call_action_buttons, LAYOUT_LAYOUTCALLACTIONBUTTONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_imanage_directory_summary, LAYOUT_LAYOUTIMANAGEDIRECTORYSUMMARY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reply_message_preview, LAYOUT_REPLYMESSAGEPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reply_message_unavailable_preview, LAYOUT_REPLYMESSAGEUNAVAILABLEPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.row_circle_card, LAYOUT_ROWCIRCLECARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.row_conference_member_participant, LAYOUT_ROWCONFERENCEMEMBERPARTICIPANT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.row_group_member_participant, LAYOUT_ROWGROUPMEMBERPARTICIPANT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.row_imanage_directory, LAYOUT_ROWIMANAGEDIRECTORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.row_message_selectable, LAYOUT_ROWMESSAGESELECTABLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.video_call_request, LAYOUT_VIDEOCALLREQUEST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_call_action_button, LAYOUT_VIEWCALLACTIONBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.viewgroup_avatar, LAYOUT_VIEWGROUPAVATAR);
  }

  /**
   * Builds the binding for a single root view. The R.layout id is translated to a local id, the
   * root's tag is compared with the one expected string for that layout, and the paired binding
   * class is constructed from the view and the component. An unknown layout id gives null without
   * reading the view at all, while a known id with a missing or different tag throws, so null here
   * only ever means this mapper has no entry for the id.
   */
  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for an absent key, so a layout id that is not in the table
    // yields 0 and goes straight to the null return below.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only after the id is found, so views of other layouts never need a tag for
      // this method to return null.
      final Object tag = view.getTag();
      if(tag == null) {
        // A null tag fails for every known layout before the switch, with a plain RuntimeException
        // rather than the IllegalArgumentException thrown for a wrong tag, so a catch for
        // IllegalArgumentException will not see this case.
        throw new RuntimeException("view must have a tag");
      }
      // Each case calls equals on the string literal, which returns false for a tag of any
      // non-String type instead of failing, so such a tag ends in that case's
      // IllegalArgumentException with the tag's toString in the message.
      switch(localizedLayoutId) {
        // For example, R.layout.activity_backup looks up to 1, and a root tagged
        // "layout/activity_backup_0" yields an ActivityBackupBinding; the same root with any other
        // tag throws and reports the tag it received.
        case  LAYOUT_ACTIVITYBACKUP: {
          if ("layout/activity_backup_0".equals(tag)) {
            return new ActivityBackupBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_backup is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBACKUPINTRO: {
          if ("layout/activity_backup_intro_0".equals(tag)) {
            return new BackupIntroBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_backup_intro is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBACKUPPASSWORD: {
          if ("layout/activity_backup_password_0".equals(tag)) {
            return new BackupPasswordBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_backup_password is invalid. Received: " + tag);
        }
        // The binding class for each layout is fixed only by this switch and does not follow the
        // layout's name, for example activity_broadcast_channel builds BroadcastListBinding;
        // changing a pairing here changes the class every inflation of that layout receives.
        case  LAYOUT_ACTIVITYBROADCASTCHANNEL: {
          if ("layout/activity_broadcast_channel_0".equals(tag)) {
            return new BroadcastListBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_broadcast_channel is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBROADCASTINFO: {
          if ("layout/activity_broadcast_info_0".equals(tag)) {
            return new BroadcastInfoBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_broadcast_info is invalid. Received: " + tag);
        }
        // activity_call is paired with VideoCallBinding2, which is a different class from the
        // VideoCallBinding built for activity_video_call_local_only further down.
        case  LAYOUT_ACTIVITYCALL: {
          if ("layout/activity_call_0".equals(tag)) {
            return new VideoCallBinding2(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_call is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCALLCONFERENCELIST: {
          if ("layout/activity_call_conference_list_0".equals(tag)) {
            return new CallDetailsBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_call_conference_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCALLDETAIL: {
          if ("layout/activity_call_detail_0".equals(tag)) {
            return new CallDetailsActivityBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_call_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCONTACTINFO: {
          if ("layout/activity_contact_info_0".equals(tag)) {
            return new ContactDetailsBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_contact_info is invalid. Received: " + tag);
        }
        // The two incoming-call layouts pair with unrelated classes: activity_incoming_call builds
        // CallActivityBinding and activity_incoming_video_call builds CallBinding2.
        case  LAYOUT_ACTIVITYINCOMINGCALL: {
          if ("layout/activity_incoming_call_0".equals(tag)) {
            return new CallActivityBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_incoming_call is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYINCOMINGVIDEOCALL: {
          if ("layout/activity_incoming_video_call_0".equals(tag)) {
            return new CallBinding2(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_incoming_video_call is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new MainBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYRESTOREBACKUP: {
          if ("layout/activity_restore_backup_0".equals(tag)) {
            return new RestoreBackupBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_restore_backup is invalid. Received: " + tag);
        }
        // The three video-call layouts each pair with their own class: local only with
        // VideoCallBinding, remote only with CallBinding and two way with ContainerLayoutBinding.
        case  LAYOUT_ACTIVITYVIDEOCALLLOCALONLY: {
          if ("layout/activity_video_call_local_only_0".equals(tag)) {
            return new VideoCallBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_video_call_local_only is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVIDEOCALLREMOTEONLY: {
          if ("layout/activity_video_call_remote_only_0".equals(tag)) {
            return new CallBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_video_call_remote_only is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVIDEOCALLTWOWAY: {
          if ("layout/activity_video_call_two_way_0".equals(tag)) {
            return new ContainerLayoutBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for activity_video_call_two_way is invalid. Received: " + tag);
        }
        case  LAYOUT_CARDROWRECENTCALLDETAILED: {
          if ("layout/card_row_recent_call_detailed_0".equals(tag)) {
            return new CardRowRecentCallDetailedBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for card_row_recent_call_detailed is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGAUTOLOCK: {
          if ("layout/dialog_autolock_0".equals(tag)) {
            return new AutoLockBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for dialog_autolock is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCALLTYPE: {
          if ("layout/fragment_call_type_0".equals(tag)) {
            return new CallTypeBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for fragment_call_type is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTIMANAGEAUTH: {
          if ("layout/fragment_imanage_auth_0".equals(tag)) {
            return new FragmentImanageAuthBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for fragment_imanage_auth is invalid. Received: " + tag);
        }
        // The folder and workspace fragments pair with FoldersBinding, FoldersBinding2 and
        // FoldersBinding3 respectively, while fragment_imanage_settings between them builds
        // ConnectedAccountBinding.
        case  LAYOUT_FRAGMENTIMANAGEFOLDER: {
          if ("layout/fragment_imanage_folder_0".equals(tag)) {
            return new FoldersBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for fragment_imanage_folder is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTIMANAGESETTINGS: {
          if ("layout/fragment_imanage_settings_0".equals(tag)) {
            return new ConnectedAccountBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for fragment_imanage_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTIMANAGEWORKSPACE: {
          if ("layout/fragment_imanage_workspace_0".equals(tag)) {
            return new FoldersBinding2(view, component);
          }
          throw new IllegalArgumentException("The tag for fragment_imanage_workspace is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTIMANAGEWORKSPACES: {
          if ("layout/fragment_imanage_workspaces_0".equals(tag)) {
            return new FoldersBinding3(view, component);
          }
          throw new IllegalArgumentException("The tag for fragment_imanage_workspaces is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMPOPDEVICES: {
          if ("layout/fragment_mpop_devices_0".equals(tag)) {
            return new NoDevicesBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for fragment_mpop_devices is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETTINGS: {
          if ("layout/fragment_settings_0".equals(tag)) {
            return new SettingsBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for fragment_settings is invalid. Received: " + tag);
        }
        // incoming_video_call_request builds CallWithPoorNetworkBinding, whereas
        // video_call_request below builds IncomingCallBinding; the similar layout names do not
        // imply related classes.
        case  LAYOUT_INCOMINGVIDEOCALLREQUEST: {
          if ("layout/incoming_video_call_request_0".equals(tag)) {
            return new CallWithPoorNetworkBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for incoming_video_call_request is invalid. Received: " + tag);
        }
        case  LAYOUT_INFOITEM: {
          if ("layout/info_item_0".equals(tag)) {
            return new InfoItemBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for info_item is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTCALLACTIONBUTTONS: {
          if ("layout/layout_call_action_buttons_0".equals(tag)) {
            return new LayoutCallActionButtonsBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for layout_call_action_buttons is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTIMANAGEDIRECTORYSUMMARY: {
          if ("layout/layout_imanage_directory_summary_0".equals(tag)) {
            return new ExportDetailsBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for layout_imanage_directory_summary is invalid. Received: " + tag);
        }
        // Both reply-preview layouts are bound here, the available one to MessageAttachmentBinding
        // and the unavailable one to TextSizeBinding.
        case  LAYOUT_REPLYMESSAGEPREVIEW: {
          if ("layout/reply_message_preview_0".equals(tag)) {
            return new MessageAttachmentBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for reply_message_preview is invalid. Received: " + tag);
        }
        case  LAYOUT_REPLYMESSAGEUNAVAILABLEPREVIEW: {
          if ("layout/reply_message_unavailable_preview_0".equals(tag)) {
            return new TextSizeBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for reply_message_unavailable_preview is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWCIRCLECARD: {
          if ("layout/row_circle_card_0".equals(tag)) {
            return new NameWithContainerBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for row_circle_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWCONFERENCEMEMBERPARTICIPANT: {
          if ("layout/row_conference_member_participant_0".equals(tag)) {
            return new ConferenceParticipantBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for row_conference_member_participant is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWGROUPMEMBERPARTICIPANT: {
          if ("layout/row_group_member_participant_0".equals(tag)) {
            return new GroupMemberBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for row_group_member_participant is invalid. Received: " + tag);
        }
        // Row layouts follow the same rule: row_imanage_directory builds IconTitleBinding and
        // row_message_selectable builds ContactRowBinding.
        case  LAYOUT_ROWIMANAGEDIRECTORY: {
          if ("layout/row_imanage_directory_0".equals(tag)) {
            return new IconTitleBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for row_imanage_directory is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWMESSAGESELECTABLE: {
          if ("layout/row_message_selectable_0".equals(tag)) {
            return new ContactRowBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for row_message_selectable is invalid. Received: " + tag);
        }
        case  LAYOUT_VIDEOCALLREQUEST: {
          if ("layout/video_call_request_0".equals(tag)) {
            return new IncomingCallBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for video_call_request is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWCALLACTIONBUTTON: {
          if ("layout/view_call_action_button_0".equals(tag)) {
            return new IconTextBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for view_call_action_button is invalid. Received: " + tag);
        }
        // There is no default case, because each of the 40 local ids has its own case above and
        // each case either returns or throws.
        case  LAYOUT_VIEWGROUPAVATAR: {
          if ("layout/viewgroup_avatar_0".equals(tag)) {
            return new ViewgroupAvatarBinding(view, component);
          }
          throw new IllegalArgumentException("The tag for viewgroup_avatar is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the lookup gave 0, because every local id the table can return ends inside
    // the switch.
    return null;
  }

  /**
   * Handles a layout whose root is passed as an array of views. It returns null for a null or
   * empty array and for every layout id; the only other outcome is a RuntimeException when the id
   * is in the table and the first view has no tag. Only views[0] is inspected and the other views
   * are never read.
   */
  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Checked first so that views[0] below cannot go out of bounds; a null array returns before
    // any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // With a known id and a non-null tag, nothing further is checked and the method still falls
      // through to null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Converts a root view's tag string back to its R.layout id through InnerLayoutIdLookup, the
   * reverse of the tag check in getDataBinder. For example "layout/activity_main_0" gives
   * R.layout.activity_main, while a null tag, a tag missing the "_0" suffix or any other unknown
   * string gives 0.
   */
  @Override
  public final int getLayoutId(String tag) {
    // A null tag returns 0 without a map lookup.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // 0 stands for not found, the same value INTERNAL_LAYOUT_ID_LOOKUP yields for an absent key;
    // the null test has to come before unboxing, since unboxing a null Integer throws
    // NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the name of a binding variable from its id through InnerBrLookup, e.g. 12 gives
   * "message" and 0 gives "_all"; an id outside 0 to 21 gives null because SparseArray.get returns
   * null for an absent key.
   */
  @Override
  public final String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Names the other mapper whose layouts and variables sit alongside these, the one from the
   * androidx base adapters library; a new list holding a new mapper instance is built on every
   * call.
   */
  @Override
  public final List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single mapper added.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Table of binding-variable ids to names, read by convertBrIdToString; ids run from 0 to 21 with
   * no gaps and the names are in ascending character order, with "_all" first because the
   * underscore sorts before lowercase letters.
   */
  public static final class InnerBrLookup {
    /**
     * Capacity 22 matches the 22 entries put below.
     */
    public static final SparseArray<String> sKeys = new SparseArray<String>(22);

    static {
      // Names are case-sensitive, so "viewModel" at 19, "viewmodel" at 20 and "vm" at 21 are three
      // separate variables with separate ids.
      sKeys.put(0, "_all");
      sKeys.put(1, "alias");
      sKeys.put(2, "aliasTextColorRes");
      sKeys.put(3, "attachmentIcon");
      sKeys.put(4, "backgroundDrawable");
      sKeys.put(5, "callActionButtonService");
      sKeys.put(6, "customFontScale");
      sKeys.put(7, "eventHandler");
      sKeys.put(8, "icon");
      sKeys.put(9, "isAttachment");
      sKeys.put(10, "isLocation");
      sKeys.put(11, "isTextVisible");
      sKeys.put(12, "message");
      sKeys.put(13, "obj");
      sKeys.put(14, "onCloseClick");
      sKeys.put(15, "preferenceService");
      sKeys.put(16, "showCancel");
      sKeys.put(17, "text");
      sKeys.put(18, "textColorRes");
      sKeys.put(19, "viewModel");
      sKeys.put(20, "viewmodel");
      sKeys.put(21, "vm");
    }
  }

  /**
   * Reverse table from tag strings to R.layout ids used by getLayoutId; it holds the same 40
   * strings that getDataBinder's cases compare against, so a tag accepted there resolves here to
   * the layout id that selected that case.
   */
  public static final class InnerLayoutIdLookup {
    /**
     * Capacity 40 is the number of entries put below.
     */
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(40);

    static {
      // Every key is "layout/", then the layout name, then "_0"; a tag spelled differently, even
      // only in the suffix, finds no entry and getLayoutId returns 0 for it.
      sKeys.put("layout/activity_backup_0", R.layout.activity_backup);
      sKeys.put("layout/activity_backup_intro_0", R.layout.activity_backup_intro);
      sKeys.put("layout/activity_backup_password_0", R.layout.activity_backup_password);
      sKeys.put("layout/activity_broadcast_channel_0", R.layout.activity_broadcast_channel);
      sKeys.put("layout/activity_broadcast_info_0", R.layout.activity_broadcast_info);
      sKeys.put("layout/activity_call_0", R.layout.activity_call);
      sKeys.put("layout/activity_call_conference_list_0", R.layout.activity_call_conference_list);
      sKeys.put("layout/activity_call_detail_0", R.layout.activity_call_detail);
      sKeys.put("layout/activity_contact_info_0", R.layout.activity_contact_info);
      sKeys.put("layout/activity_incoming_call_0", R.layout.activity_incoming_call);
      sKeys.put("layout/activity_incoming_video_call_0", R.layout.activity_incoming_video_call);
      sKeys.put("layout/activity_main_0", R.layout.activity_main);
      sKeys.put("layout/activity_restore_backup_0", R.layout.activity_restore_backup);
      sKeys.put("layout/activity_video_call_local_only_0", R.layout.activity_video_call_local_only);
      sKeys.put("layout/activity_video_call_remote_only_0", R.layout.activity_video_call_remote_only);
      sKeys.put("layout/activity_video_call_two_way_0", R.layout.activity_video_call_two_way);
      sKeys.put("layout/card_row_recent_call_detailed_0", R.layout.card_row_recent_call_detailed);
      sKeys.put("layout/dialog_autolock_0", R.layout.dialog_autolock);
      sKeys.put("layout/fragment_call_type_0", R.layout.fragment_call_type);
      sKeys.put("layout/fragment_imanage_auth_0", R.layout.fragment_imanage_auth);
      sKeys.put("layout/fragment_imanage_folder_0", R.layout.fragment_imanage_folder);
      sKeys.put("layout/fragment_imanage_settings_0", R.layout.fragment_imanage_settings);
      sKeys.put("layout/fragment_imanage_workspace_0", R.layout.fragment_imanage_workspace);
      sKeys.put("layout/fragment_imanage_workspaces_0", R.layout.fragment_imanage_workspaces);
      sKeys.put("layout/fragment_mpop_devices_0", R.layout.fragment_mpop_devices);
      sKeys.put("layout/fragment_settings_0", R.layout.fragment_settings);
      sKeys.put("layout/incoming_video_call_request_0", R.layout.incoming_video_call_request);
      sKeys.put("layout/info_item_0", R.layout.info_item);
      sKeys.put("layout/layout_call_action_buttons_0", R.layout.layout_call_action_buttons);
      sKeys.put("layout/layout_imanage_directory_summary_0", R.layout.layout_imanage_directory_summary);
      sKeys.put("layout/reply_message_preview_0", R.layout.reply_message_preview);
      sKeys.put("layout/reply_message_unavailable_preview_0", R.layout.reply_message_unavailable_preview);
      sKeys.put("layout/row_circle_card_0", R.layout.row_circle_card);
      sKeys.put("layout/row_conference_member_participant_0", R.layout.row_conference_member_participant);
      sKeys.put("layout/row_group_member_participant_0", R.layout.row_group_member_participant);
      sKeys.put("layout/row_imanage_directory_0", R.layout.row_imanage_directory);
      sKeys.put("layout/row_message_selectable_0", R.layout.row_message_selectable);
      sKeys.put("layout/video_call_request_0", R.layout.video_call_request);
      sKeys.put("layout/view_call_action_button_0", R.layout.view_call_action_button);
      // The last of 40 keys, one for each local id in INTERNAL_LAYOUT_ID_LOOKUP, so each of the 40
      // layouts can be looked up in both directions.
      sKeys.put("layout/viewgroup_avatar_0", R.layout.viewgroup_avatar);
    }
  }
}
