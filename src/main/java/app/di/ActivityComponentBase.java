/*
 * Routes each activity-scoped injection request to one abstract method per activity type, which a
 * concrete subclass implements. Hilt's runtime reaches this component through its entry-point
 * methods, which return the fragment and view component builders and the internal view model
 * factory from the three create methods. The app's injector interfaces reach it through the inject
 * overloads, which forward to the typed methods. injectActivity is the generic path: it picks a
 * typed method by instanceof, so the order of its tests decides which method an activity gets. The
 * class holds no fields and only delegates.
 */
package app.di;

import android.app.Activity;

import app.conversation.callbacks.ActivityInjector;
import app.conversation.callbacks.GroupConversationInjector;
import app.conversation.callbacks.SingleConversationInjector;
import app.mpop3.MPopInjectable;
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity;
import com.fenvotor.saltim.calls.ui.activity.CallActivity;
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity;
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity;
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity;
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity;
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity;
import com.fenvotor.saltim.media.camera.CameraActivity;
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity;
import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity;
import com.fenvotor.saltim.ui.activities.BroadcastInfoActivity;
import com.fenvotor.saltim.ui.activities.CaptureActivity;
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity;
import com.fenvotor.saltim.ui.activities.ConferenceInviteSelectorActivity;
import com.fenvotor.saltim.ui.activities.ContactInfoActivity;
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity;
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity;
import com.fenvotor.saltim.ui.activities.GroupInfoActivity;
import com.fenvotor.saltim.ui.activities.GroupInviteSelectorActivity;
import com.fenvotor.saltim.ui.activities.LauncherActivity;
import com.fenvotor.saltim.ui.activities.LocationActivity;
import com.fenvotor.saltim.ui.activities.LockScreenActivity;
import com.fenvotor.saltim.ui.activities.MediaFeedActivity;
import com.fenvotor.saltim.ui.activities.MediaFeedFlowActivity;
import com.fenvotor.saltim.ui.activities.MessageInfoActivity;
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity;
import com.fenvotor.saltim.ui.activities.PassCodeSetupActivity;
import com.fenvotor.saltim.ui.activities.SendFileActivity;
import com.fenvotor.saltim.ui.activities.SettingsActivity;
import com.fenvotor.saltim.ui.activities.StatisticsActivity;
import com.fenvotor.saltim.ui.activities.ViewImageActivity;
import com.fenvotor.saltim.ui.activities.backup.BackupIntroActivity;
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity;
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity;
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity;
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity;
import com.fenvotor.saltim.ui.main.MainActivity;
import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The activity component as Hilt's runtime and the activities see it. ActivityComponentImpl fills
 * each activity type's fields; the Hilt entry points and the app's injector interfaces are answered
 * here from those methods.
 */
public abstract class ActivityComponentBase implements ActivityComponent, GeneratedComponent,
    FragmentComponentManager.FragmentComponentBuilderEntryPoint,
    ViewComponentManager.ViewComponentBuilderEntryPoint,
    DefaultViewModelFactories.ActivityEntryPoint,
    ActivityInjector, SingleConversationInjector, GroupConversationInjector, MPopInjectable {
  /**
   * Each typed method is implemented by the subclass. Adding an activity type takes a method here,
   * its implementation, and a branch in injectActivity placed above every branch for one of its
   * supertypes.
   */
  public abstract void injectBackupIntro(BackupIntroActivity backupIntroActivity);

  /**
   * injectActivity calls this only for a BaseActivity that matched no earlier test, so it receives
   * BaseActivity subclasses that have no method of their own.
   */
  public abstract void injectBase(BaseActivity baseActivity);

  public abstract void injectBroadcastChannel(BroadcastChannelActivity broadcastChannelActivity);

  public abstract void injectBroadcastInfo(BroadcastInfoActivity broadcastInfoActivity);

  public abstract void injectCall(CallActivity callActivity);

  public abstract void injectCallDetail(CallDetailActivity callDetailActivity);

  public abstract void injectCamera(CameraActivity cameraActivity);

  public abstract void injectCapture(CaptureActivity captureActivity);

  public abstract void injectConferenceCall(ConferenceCallActivity conferenceCallActivity);

  public abstract void injectConferenceInviteSelector(ConferenceInviteSelectorActivity conferenceInviteSelectorActivity);

  public abstract void injectContactInfo(ContactInfoActivity contactInfoActivity);

  /**
   * injectActivity tries this only just before BaseActivity, after the CallActivity test.
   */
  public abstract void injectContactSelector(ContactSelectorActivity contactSelectActivity);

  public abstract void injectCreateGroup(CreateGroupActivity createGroupActivity);

  public abstract void injectDeveloperSettings(DeveloperSettingsActivity devSettingsActivity);

  public abstract void injectEditGroup(EditGroupActivity editGroupActivity);

  public abstract void injectFindMessageById(FindMessageByIDActivity findMessageId);

  public abstract void injectForwardContactSelector(ForwardContactSelectorActivity forwardContactActivity);

  public abstract void injectGroupConversation(GroupConversationActivity abstractConvBase);

  /**
   * Backs both the AbstractConversationActivity branch of injectActivity and the
   * inject(AbstractConversationActivity) overload.
   */
  public abstract void injectGroupConversationBase(AbstractConversationActivity groupConversationBase);

  public abstract void injectGroupInfo(GroupInfoActivity groupInfoActivity);

  public abstract void injectGroupInviteSelector(GroupInviteSelectorActivity groupInviteSelectorActivity);

  public abstract void injectIManage(IManageActivity iManageActivity);

  public abstract void injectLauncher(LauncherActivity launcherActivity);

  public abstract void injectLocation(LocationActivity locationActivity);

  public abstract void injectLockScreen(LockScreenActivity lockScreenActivity);

  public abstract void injectMain(MainActivity mainActivity);

  public abstract void injectMediaFeed(MediaFeedActivity mediaFeedActivity);

  public abstract void injectMediaFeedFlow(MediaFeedFlowActivity mediaFeedFlowActivity);

  public abstract void injectMessageInfo(MessageInfoActivity messageInfoActivity);

  public abstract void injectNewBroadcastPost(NewBroadcastPostActivity newBroadcastPostActivity);

  public abstract void injectPassCodeSetup(PassCodeSetupActivity passSetupActivity);

  public abstract void injectRestoreBackup(RestoreBackupActivity restoreBackupActivity);

  public abstract void injectSaltAuthenticator(SaltAuthenticatorActivity saltAuthenticatorActivity);

  public abstract void injectSendFile(SendFileActivity sendFileActivity);

  public abstract void injectSettings(SettingsActivity settingsActivity);

  public abstract void injectSingleConversation(SingleConversationActivity singleConversationActivity);

  public abstract void injectStatistics(StatisticsActivity statisticsActivity);

  public abstract void injectViewImage(ViewImageActivity viewImageActivity);

  public abstract void injectViewPdf(ViewPDFActivity viewPdfActivity);

  /**
   * injectEmpty backs the no-argument inject() and injectNothing the final fallback of
   * injectActivity. Neither takes an activity, so neither can touch an activity's fields.
   */
  public abstract void injectEmpty();

  public abstract void injectNothing();

  /** The builder of this activity's fragment components. */
  public abstract ViewModelFactoryProvider createViewModelFactory();

  /** The builder of the components of this activity's views. */
  public abstract MessageFactoryProvider createMessageFactory();

  /** The factory behind the activity's and its fragments' default view model factories. */
  public abstract DefaultViewModelFactories.InternalFactoryFactory createViewModelMap();

  /**
   * Hilt's fragment component manager asks the hosting activity's component for this builder when
   * one of its fragments is injected. The return type requires the ViewModelFactoryProvider from
   * createViewModelFactory to be a FragmentComponentBuilder.
   */
  @Override
  public final FragmentComponentBuilder fragmentComponentBuilder() {
    // Delegates without caching, so whether each call gets a new builder depends on the subclass's
    // createViewModelFactory.
    return createViewModelFactory();
  }

  /**
   * Hilt asks for this builder when a view inside this activity is injected. The
   * MessageFactoryProvider from createMessageFactory must be a ViewComponentBuilder.
   */
  @Override
  public final ViewComponentBuilder viewComponentBuilder() {
    return createMessageFactory();
  }

  /**
   * Hilt activities use this object when building their default ViewModelProvider factory.
   */
  @Override
  public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
    // These three entry points are final, so a subclass can change what they return only through
    // the create methods.
    return createViewModelMap();
  }

  /**
   * The overload is chosen by the static type at the call site. A GroupConversationActivity held
   * as an AbstractConversationActivity lands here and goes to injectGroupConversationBase, not
   * injectGroupConversation. injectActivity dispatches on runtime type instead.
   */
  @Override
  public final void inject(AbstractConversationActivity activity) {
    injectGroupConversationBase(activity);
  }

  @Override
  public final void inject(SingleConversationActivity activity) {
    // Calls the same method the SingleConversationActivity branch of injectActivity reaches, so
    // both paths fill such an activity identically.
    injectSingleConversation(activity);
  }

  @Override
  public final void inject(GroupConversationActivity activity) {
    // Calls the same method as the GroupConversationActivity branch of injectActivity.
    injectGroupConversation(activity);
  }

  /** MPopHostActivity has no injected fields. */
  @Override
  public final void inject() {
    // Takes no activity, so whatever injectEmpty does cannot depend on which activity asked.
    injectEmpty();
  }

  /**
   * Fills the fields of the given activity through the inject method of its own type, the most
   * specific type first (the open CallActivity and ContactSelectorActivity after their possible
   * subclasses). An activity of no listed type has nothing to fill.
   */
  public final void injectActivity(Activity activity) {
    // The tests run in order, and the first match wins. A GroupConversationActivity matches here
    // and goes to injectGroupConversation. If it also extends AbstractConversationActivity, the
    // third test would match too, so placing that test first would route it to
    // injectGroupConversationBase instead. Where neither type extends the other, the relative
    // order of two tests does not change the result.
    if (activity instanceof GroupConversationActivity) {
      injectGroupConversation((GroupConversationActivity) activity);
    } else if (activity instanceof SingleConversationActivity) {
      injectSingleConversation((SingleConversationActivity) activity);
    } else if (activity instanceof AbstractConversationActivity) {
      // Reached only by an AbstractConversationActivity that is neither of the two types tested
      // above.
      injectGroupConversationBase((AbstractConversationActivity) activity);
    } else if (activity instanceof BackupIntroActivity) {
      injectBackupIntro((BackupIntroActivity) activity);
    } else if (activity instanceof BroadcastChannelActivity) {
      injectBroadcastChannel((BroadcastChannelActivity) activity);
    } else if (activity instanceof BroadcastInfoActivity) {
      injectBroadcastInfo((BroadcastInfoActivity) activity);
    } else if (activity instanceof CallDetailActivity) {
      injectCallDetail((CallDetailActivity) activity);
    } else if (activity instanceof CameraActivity) {
      injectCamera((CameraActivity) activity);
    } else if (activity instanceof CaptureActivity) {
      injectCapture((CaptureActivity) activity);
    } else if (activity instanceof ConferenceCallActivity) {
      injectConferenceCall((ConferenceCallActivity) activity);
    } else if (activity instanceof ConferenceInviteSelectorActivity) {
      injectConferenceInviteSelector((ConferenceInviteSelectorActivity) activity);
    } else if (activity instanceof ContactInfoActivity) {
      injectContactInfo((ContactInfoActivity) activity);
    } else if (activity instanceof CreateGroupActivity) {
      injectCreateGroup((CreateGroupActivity) activity);
    } else if (activity instanceof DeveloperSettingsActivity) {
      injectDeveloperSettings((DeveloperSettingsActivity) activity);
    } else if (activity instanceof EditGroupActivity) {
      injectEditGroup((EditGroupActivity) activity);
    } else if (activity instanceof FindMessageByIDActivity) {
      injectFindMessageById((FindMessageByIDActivity) activity);
    } else if (activity instanceof ForwardContactSelectorActivity) {
      injectForwardContactSelector((ForwardContactSelectorActivity) activity);
    } else if (activity instanceof GroupInfoActivity) {
      injectGroupInfo((GroupInfoActivity) activity);
    } else if (activity instanceof GroupInviteSelectorActivity) {
      injectGroupInviteSelector((GroupInviteSelectorActivity) activity);
    } else if (activity instanceof IManageActivity) {
      // Each branch calls exactly one typed method and then stops, so an activity is never filled
      // twice by this method.
      injectIManage((IManageActivity) activity);
    } else if (activity instanceof LauncherActivity) {
      injectLauncher((LauncherActivity) activity);
    } else if (activity instanceof LocationActivity) {
      injectLocation((LocationActivity) activity);
    } else if (activity instanceof LockScreenActivity) {
      injectLockScreen((LockScreenActivity) activity);
    } else if (activity instanceof MainActivity) {
      injectMain((MainActivity) activity);
    } else if (activity instanceof MediaFeedActivity) {
      injectMediaFeed((MediaFeedActivity) activity);
    } else if (activity instanceof MediaFeedFlowActivity) {
      injectMediaFeedFlow((MediaFeedFlowActivity) activity);
    } else if (activity instanceof MessageInfoActivity) {
      injectMessageInfo((MessageInfoActivity) activity);
    } else if (activity instanceof NewBroadcastPostActivity) {
      injectNewBroadcastPost((NewBroadcastPostActivity) activity);
    } else if (activity instanceof PassCodeSetupActivity) {
      injectPassCodeSetup((PassCodeSetupActivity) activity);
    } else if (activity instanceof RestoreBackupActivity) {
      injectRestoreBackup((RestoreBackupActivity) activity);
    } else if (activity instanceof SaltAuthenticatorActivity) {
      injectSaltAuthenticator((SaltAuthenticatorActivity) activity);
    } else if (activity instanceof SendFileActivity) {
      injectSendFile((SendFileActivity) activity);
    } else if (activity instanceof SettingsActivity) {
      injectSettings((SettingsActivity) activity);
    } else if (activity instanceof StatisticsActivity) {
      injectStatistics((StatisticsActivity) activity);
    } else if (activity instanceof ViewImageActivity) {
      injectViewImage((ViewImageActivity) activity);
    } else if (activity instanceof ViewPDFActivity) {
      injectViewPdf((ViewPDFActivity) activity);
    } else if (activity instanceof CallActivity) {
      // An activity that extends CallActivity but has no branch of its own lands here and gets
      // only what injectCall fills.
      injectCall((CallActivity) activity);
    } else if (activity instanceof ContactSelectorActivity) {
      // The same applies to subclasses of ContactSelectorActivity without a branch of their own.
      injectContactSelector((ContactSelectorActivity) activity);
    } else if (activity instanceof BaseActivity) {
      // The last typed test. A BaseActivity branch placed earlier would capture every listed
      // activity that extends BaseActivity and skip its own method.
      injectBase((BaseActivity) activity);
    } else {
      // Reached by activities outside all listed types, for example a plain platform Activity. The
      // activity is left as it is.
      injectNothing();
    }
  }
}
