/*
 * Builds and injects the dependencies of the app's activities for one Activity instance, drawing
 * app-wide objects from AppComponent and activity-level audio players from ActivityModule. Eleven
 * activity-scoped objects are produced by SwitchProvider, chosen by an integer id, and wrapped in
 * DoubleCheck so that, within one component, each is created on its first get() and reused
 * afterwards. The inject methods assign fields on the activity passed in, most of them starting
 * with the same block of base fields, while the create helpers build new unscoped objects on every
 * call. createViewModelMap assembles the set of view model class names handed to Hilt's default
 * view model factory.
 */
package app.di

import android.app.Activity

import com.google.common.collect.ImmutableSet
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.internal.DoubleCheck
import javax.inject.Provider

import com.fenvotor.saltim.attachments.service.PDFPreviewProvider
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity
import com.fenvotor.saltim.ui.activities.BroadcastInfoActivity
import com.fenvotor.saltim.ui.activities.CaptureActivity
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.ConferenceInviteSelectorActivity
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.GroupInviteSelectorActivity
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.activities.LocationActivity
import com.fenvotor.saltim.ui.activities.LockScreenActivity
import com.fenvotor.saltim.ui.activities.MediaFeedActivity
import com.fenvotor.saltim.ui.activities.MediaFeedFlowActivity
import com.fenvotor.saltim.ui.activities.MessageInfoActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import com.fenvotor.saltim.ui.activities.PassCodeSetupActivity
import com.fenvotor.saltim.ui.activities.SendFileActivity
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.activities.StatisticsActivity
import com.fenvotor.saltim.ui.activities.ViewImageActivity
import com.fenvotor.saltim.ui.activities.backup.BackupIntroActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity

import app.scope.ActivityIOScope
import app.chat.broadcast.AudioMessageAdapter
import app.chat.broadcast.BroadcastListAdapter as BroadcastMessageAdapter
import app.chat.broadcast.ConversationAdapter
import app.chat.broadcast.MessageInfoAdapter
import app.dialogs2.AutoLockDialog
import app.dialogs2.BurnLogsDependencies
import app.dialogs2.BurnOptionsDialog
import app.dialogs2.FontSizeDialog
import app.dialogs2.MuteChatsDialog
import app.chat2.AttachmentExporter
import app.calls.AttachmentRepository
import app.calls.GroupMemberRepository
import app.calls.RosterCircleRepository
import app.account.AccountManager
import app.calls.adapter.CallListAdapter
import app.groups.GroupManager
import dagger.hilt.android.internal.managers.SavedStateHandleHolder as ScopeHolder
import app.notify.NotifyHelper
import app.theme.ThemeResolver
import app.util3.JidUtils
import messages.MessageAdapter as AudioMessageBase

/**
 * Takes the four objects it wires from. appComponent supplies app-wide providers and repository
 * methods, and activityModule supplies the audio player providers. activity is the Activity passed
 * to the dialogs, adapters and GroupManager built here. The scoped providers below cache per
 * component instance, so a second ActivityComponentImpl would create its own separate set of
 * scoped objects even for the same activity.
 */
class ActivityComponentImpl(
    val appComponent: AppComponent,
    val activityModule: ActivityModule,
    val scopeHolder: ScopeHolder,
    val activity: Activity,
) : app.di.ActivityComponentBase() {
    /**
     * Must stay declared above the provider fields. Kotlin runs property initializers top to
     * bottom, so the SwitchProvider constructors below capture self only after it holds this; an
     * initializer placed before this line would pass null. SwitchProvider later reaches through it
     * to activity and mainScope.
     */
    val self: ActivityComponentImpl = this

    /**
     * Id 0. DoubleCheck.provider memoizes: the first get() runs SwitchProvider.get(), and later
     * calls return that same ActivityIOScope. As a result, the conversation activities and the
     * adapters built by ids 1 and 5 share one scope per component.
     */
    var mainScope: Provider<ActivityIOScope> = DoubleCheck.provider(SwitchProvider(
      appComponent, activityModule, self, 0))
    /**
     * Id 1. AudioMessageBase is the import alias of messages.MessageAdapter. The instance is built
     * once per component and given to the conversation inject methods as conversationAdapter.
     */
    var audioMessageBase: Provider<AudioMessageBase> =
        DoubleCheck.provider(SwitchProvider(appComponent, activityModule, self, 1))
    /**
     * Id 2. This cached NotifyHelper is what the conversation inject methods store in
     * confirmBurnMessageDialog.
     */
    var notifyHelper: Provider<NotifyHelper> =
        DoubleCheck.provider(SwitchProvider(appComponent, activityModule, self, 2))
    /**
     * Id 3. injectContactInfo uses it for burnOptionsDialog, so repeated injection through the
     * same component reuses one dialog object instead of building a new one.
     */
    var burnOptionsDialog: Provider<BurnOptionsDialog> =
        DoubleCheck.provider(SwitchProvider(appComponent, activityModule, self, 3))
    /**
     * Id 4. injectFindMessageById and injectMessageInfo both use it as their messageInfoAdapter.
     */
    var messageInfoAdapter: Provider<MessageInfoAdapter> =
        DoubleCheck.provider(SwitchProvider(appComponent, activityModule, self, 4))
    /**
     * Id 5. It is built like id 1 but as AudioMessageAdapter, a subtype of AudioMessageBase.
     * injectFindMessageById and injectMessageInfo receive this instance, not the id-1 one.
     */
    var audioMessageAdapter: Provider<AudioMessageAdapter> =
        DoubleCheck.provider(SwitchProvider(appComponent, activityModule, self, 5))
    /**
     * Id 6, a CallListAdapter built from the component's activity plus app-wide stores.
     */
    var callListAdapter: Provider<CallListAdapter> =
        DoubleCheck.provider(SwitchProvider(appComponent, activityModule, self, 6))
    /**
     * Id 7, a ConversationAdapter built from the component's activity and app-wide repositories.
     */
    var conversationAdapter: Provider<ConversationAdapter> =
        DoubleCheck.provider(SwitchProvider(appComponent, activityModule, self, 7))
    /**
     * Id 8. BroadcastMessageAdapter is the import alias of
     * app.chat.broadcast.BroadcastListAdapter.
     */
    var broadcastMessageAdapter: Provider<BroadcastMessageAdapter> =
        DoubleCheck.provider(SwitchProvider(appComponent, activityModule, self, 8))
    /**
     * Id 9, a BurnLogsDependencies built with the component's activity.
     */
    var burnLogsDependencies: Provider<BurnLogsDependencies> =
        DoubleCheck.provider(SwitchProvider(appComponent, activityModule, self, 9))
    /**
     * Id 10. The ids passed to these providers must match the when branches in
     * SwitchProvider.get(). An id with no branch makes the first get() throw AssertionError. A
     * branch that builds a different type than the field declares fails with ClassCastException
     * where the value is used.
     */
    var autoLockDialog: Provider<AutoLockDialog> =
        DoubleCheck.provider(SwitchProvider(appComponent, activityModule, self, 10))

    /**
     * Like most inject methods, this opens with the shared base block. colorHelper, appDataHolder,
     * injector, preferences and navigator come from the same sources as in injectBase, followed by
     * the fields particular to this activity. A change to the base block has to be repeated in
     * every method that copies it, because only injectSaltAuthenticator calls injectBase.
     */
    override fun injectGroupInviteSelector(groupInviteSelectorActivity: GroupInviteSelectorActivity)
        {
        // createNetworkManager builds a new ThemeResolver on every call, so no two injected
        // activities share one.
        groupInviteSelectorActivity.colorHelper = createNetworkManager()
      groupInviteSelectorActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      groupInviteSelectorActivity.injector = appComponent.messageDeduplicator.get()
      groupInviteSelectorActivity.preferences = appComponent.preferences.get()
      groupInviteSelectorActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      groupInviteSelectorActivity.permissionService = appComponent.imageLoader.get()
      groupInviteSelectorActivity.contactStatusHolder = appComponent.localMediaCache.get()
      // contactRepository() and groupRepository() are AppComponent methods rather than providers.
      // Whether the object they return is new or shared is decided inside AppComponent, not here.
      groupInviteSelectorActivity.accountStore = appComponent.contactRepository()
      groupInviteSelectorActivity.sessionStore = appComponent.groupRepository()
    }

    /**
     * Base block, then image, preference and repository fields. dataSource comes from
     * conferenceParticipantHelper(), the same AppComponent method that id 6 passes to
     * CallListAdapter.
     */
    override fun injectCallDetail(callDetailActivity: CallDetailActivity) {
        callDetailActivity.colorHelper = createNetworkManager()
      callDetailActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      callDetailActivity.injector = appComponent.messageDeduplicator.get()
      callDetailActivity.preferences = appComponent.preferences.get()
      callDetailActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      callDetailActivity.imageLoader = appComponent.imageLoader.get()
      callDetailActivity.preferenceService = appComponent.preferences.get()
      callDetailActivity.presenceStore = appComponent.olmSessionStore.get()
      callDetailActivity.policy = appComponent.callRepository()
      callDetailActivity.accountStore = appComponent.contactRepository()
      callDetailActivity.dataSource = appComponent.conferenceParticipantHelper()
    }

    override
      /**
       * The fullest of the three conversation injectors. It sets every field that
       * injectGroupConversationBase sets and then fileCache. The three methods repeat the same
       * sequence, so a change to one conversation dependency has to be copied into each method
       * whose activity should receive it.
       */
      fun injectSingleConversation(singleConversationActivity: SingleConversationActivity) {
        singleConversationActivity.colorHelper = createNetworkManager()
      singleConversationActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      singleConversationActivity.injector = appComponent.messageDeduplicator.get()
      singleConversationActivity.preferences = appComponent.preferences.get()
      singleConversationActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      singleConversationActivity.replyService = appComponent.storageManager.get()
      singleConversationActivity.permissionService = appComponent.imageLoader.get()
      singleConversationActivity.progressDialogFactory = appComponent.messageSender.get()
      singleConversationActivity.fileService = appComponent.chatManager.get()
      singleConversationActivity.jidUtils = JidUtils()
      // createContactRepository returns a new AttachmentExporter around chatManager, so
      // exportUtils is not shared with any other injected activity.
      singleConversationActivity.exportUtils =
          createContactRepository()
      // Both listeners come from ActivityModule providers. The id-1 adapter assigned below is also
      // built with module.audioPlayer, so if that provider is scoped, the adapter and this
      // listener hold the same player.
      singleConversationActivity.conversationAudioProgressListener = activityModule.audioPlayer.get()
      singleConversationActivity.audioPreviewProgressListener = activityModule.audioPreviewPlayer.get()
      PDFPreviewProvider()
      appComponent.messageDispatcher.get()
      // Worked example: mainScope.get() here returns scope S on its first call.
      // audioMessageBase.get() on the next line builds the adapter and sets its scope from
      // mainScope.get() again, which DoubleCheck answers with the same S. Activity and adapter
      // therefore share one ActivityIOScope, and swapping these two lines does not change that.
      singleConversationActivity.activityIOScope = mainScope.get()
      // This is the id-1 adapter. A second injection through this component gets the same instance
      // back, already holding the fields it was given on first creation.
      singleConversationActivity.conversationAdapter = audioMessageBase.get()
      singleConversationActivity.messageInfoService = appComponent.timeProvider.get()
      singleConversationActivity.messageRepository = appComponent.messageRepository()
      singleConversationActivity.contactRepository = appComponent.contactRepository()
      singleConversationActivity.textUtilsService = appComponent.attachmentUploader.get()
      appComponent.olmSessionStore.get()
      // A new GroupMemberRepository per injection, separate from the one the adapter above was
      // given inside SwitchProvider.
      singleConversationActivity.groupMemberRepository = GroupMemberRepository()
      singleConversationActivity.broadcastMessageRepository = appComponent.broadcastRepository()
      // Receives the cached id-2 NotifyHelper, built with the component's activity and
      // accountManager.
      singleConversationActivity.confirmBurnMessageDialog = notifyHelper.get()
      AppComponent.createImageCache(appComponent)
      appComponent.clockService.get()
      singleConversationActivity.fileCache = appComponent.fileCache.get()
    }

    override
      /**
       * Has an empty body, so calling it changes nothing.
       */
      fun injectEmpty() {
    }

    override
      /**
       * Skips the base block and fills only data-access fields from AppComponent.
       * injectMediaFeedFlow sets the same fields except messageDeduplicator and sessionStore.
       */
      fun injectMediaFeed(mediaFeedActivity: MediaFeedActivity) {
        mediaFeedActivity.messageDeduplicator = appComponent.messageDeduplicator.get()
        mediaFeedActivity.chatManager = appComponent.chatManager.get()
       mediaFeedActivity.olmSessionStore = appComponent.olmSessionStore.get()
      mediaFeedActivity.sessionStore = appComponent.groupRepository()
      mediaFeedActivity.accountStore = appComponent.contactRepository()
      mediaFeedActivity.messageRepository = appComponent.messageRepository()
      mediaFeedActivity.thumbnailStore = appComponent.thumbnailStore.get()
     }

    /**
     * Base block, then the same selector fields as injectGroupInviteSelector, except that
     * olmSessionStore takes the place of sessionStore.
     */
    override fun injectConferenceInviteSelector(conferenceInviteSelectorActivity:
        ConferenceInviteSelectorActivity) {
        conferenceInviteSelectorActivity.colorHelper = createNetworkManager()
      conferenceInviteSelectorActivity.appDataHolder = appComponent.tokenStore.get()
     appComponent.messageSender.get()
    conferenceInviteSelectorActivity.injector = appComponent.messageDeduplicator.get()
      conferenceInviteSelectorActivity.preferences = appComponent.preferences.get()
     conferenceInviteSelectorActivity.navigator = appComponent.notificationService.get()
     appComponent.sessionManager.get()
      conferenceInviteSelectorActivity.permissionService = appComponent.imageLoader.get()
     conferenceInviteSelectorActivity.contactStatusHolder = appComponent.localMediaCache.get()
     conferenceInviteSelectorActivity.olmSessionStore = appComponent.olmSessionStore.get()
     conferenceInviteSelectorActivity.accountStore = appComponent.contactRepository()
    }

  /**
   * Base block, followed by the message-view sources that injectMessageInfo also sets under other
   * field names: accountManager, chatManager, the module audio player, and the id-4 and id-5
   * adapters.
   */
  override fun injectFindMessageById(findMessageId: FindMessageByIDActivity) {
    findMessageId.colorHelper = createNetworkManager()
    findMessageId.appDataHolder = appComponent.tokenStore.get()
    appComponent.messageSender.get()
    findMessageId.injector = appComponent.messageDeduplicator.get()
    findMessageId.preferences = appComponent.preferences.get()
    findMessageId.navigator = appComponent.notificationService.get()
    appComponent.sessionManager.get()
    AppComponent.createImageCache(appComponent)
    appComponent.clockService.get()
    appComponent.fileStore.get()
    findMessageId.resourceService = appComponent.accountManager.get()
    appComponent.imageLoader.get()
    findMessageId.fileService = appComponent.chatManager.get()
    findMessageId.conversationAudioProgressListener = activityModule.audioPlayer.get()
    PDFPreviewProvider()
    // Ids 4 and 5 are cached per component. These are therefore the same adapter objects that
    // injectMessageInfo would receive from this component.
    findMessageId.messageInfoAdapter = messageInfoAdapter.get()
    findMessageId.conversationAdapter = audioMessageAdapter.get()
    findMessageId.preferenceService = appComponent.preferences.get()
  }

    /**
     * Base block plus two fields. pinManager is filled from the same preferences provider as
     * preferences.
     */
    override fun injectPassCodeSetup(passSetupActivity: PassCodeSetupActivity) {
        passSetupActivity.colorHelper = createNetworkManager()
      passSetupActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      passSetupActivity.injector = appComponent.messageDeduplicator.get()
      passSetupActivity.preferences = appComponent.preferences.get()
      passSetupActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      passSetupActivity.pinManager = appComponent.preferences.get()
      passSetupActivity.appLock = appComponent.deviceInfo.get()
    }

    /**
     * Base block, then two fields set from imageLoader and from a JidUtils constructed on the
     * spot.
     */
    override fun injectCamera(cameraActivity: CameraActivity) {
        cameraActivity.colorHelper = createNetworkManager()
      cameraActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      cameraActivity.injector = appComponent.messageDeduplicator.get()
      cameraActivity.preferences = appComponent.preferences.get()
      cameraActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      appComponent.storageManager.get()
      cameraActivity.jidUtils = appComponent.imageLoader.get()
      cameraActivity.fileService = JidUtils()
      appComponent.chatManager.get()
    }

    /**
     * Sets one field and none of the base fields.
     */
    override fun injectLocation(locationActivity: LocationActivity) {
        locationActivity.permissionService = appComponent.imageLoader.get()
    }

    /**
     * Base block, then fields drawn from the same notificationHandler and conversationStore
     * providers that createNetworkManager uses to build the ThemeResolver.
     */
    override fun injectCapture(captureActivity: CaptureActivity) {
        captureActivity.colorHelper = createNetworkManager()
      captureActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      captureActivity.injector = appComponent.messageDeduplicator.get()
      captureActivity.preferences = appComponent.preferences.get()
      captureActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      captureActivity.permissionService = appComponent.imageLoader.get()
      captureActivity.peerHandlerService = appComponent.notificationHandler.get()
      captureActivity.peerConnectionHelper = appComponent.conversationStore.get()
      captureActivity.fileService = appComponent.chatManager.get()
    }

    /**
     * Base block plus the statistics sources. AttachmentRepository is constructed directly, so
     * each injection gets its own instance.
     */
    override fun injectStatistics(statisticsActivity: StatisticsActivity) {
        statisticsActivity.colorHelper = createNetworkManager()
      statisticsActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      statisticsActivity.injector = appComponent.messageDeduplicator.get()
      statisticsActivity.preferences = appComponent.preferences.get()
      statisticsActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      statisticsActivity.statsService = appComponent.messageRepository()
      statisticsActivity.contactService = appComponent.contactRepository()
      statisticsActivity.attachmentService = AttachmentRepository()
    }

    /**
     * No base block: only repository and service fields are set.
     */
    override fun injectSendFile(sendFileActivity: SendFileActivity) {
        sendFileActivity.fileService = appComponent.chatManager.get()
      sendFileActivity.contactRepository = appComponent.contactRepository()
      sendFileActivity.groupRepository = appComponent.groupRepository()
      sendFileActivity.groupChatService = appComponent.thumbnailStore.get()
      sendFileActivity.preferenceService = appComponent.preferences.get()
      sendFileActivity.outgoingVelvatorHandler = appComponent.messageDispatcher.get()
      sendFileActivity.messageRepository = appComponent.messageRepository()
    }

    /**
     * Base block, then the group detail fields, mixing AppComponent providers with objects
     * constructed here.
     */
    override fun injectGroupInfo(groupInfoActivity: GroupInfoActivity) {
        groupInfoActivity.colorHelper = createNetworkManager()
      groupInfoActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      groupInfoActivity.injector = appComponent.messageDeduplicator.get()
      groupInfoActivity.preferences = appComponent.preferences.get()
      groupInfoActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      groupInfoActivity.permissionService = appComponent.imageLoader.get()
      groupInfoActivity.preferences = appComponent.preferences.get()
      // MuteChatsDialog is built with the component's activity, not with groupInfoActivity. The
      // two are the same object only when this component was created for that activity. A new
      // dialog is built on each call.
      val muteDurationDialog = MuteChatsDialog(activity)
      appComponent.fileCache.get()
      groupInfoActivity.muteChatsDialog = muteDurationDialog
      groupInfoActivity.muteService = appComponent.muteService()
      groupInfoActivity.sessionStore = appComponent.deviceInfo.get()
      groupInfoActivity.fileService = appComponent.chatManager.get()
      groupInfoActivity.conferenceService = appComponent.localMediaCache.get()
      groupInfoActivity.groupRepository = appComponent.groupRepository()
      groupInfoActivity.contactRepository = appComponent.contactRepository()
      groupInfoActivity.callManager = appComponent.rosterSyncService.get()
      groupInfoActivity.messageRepository = appComponent.messageRepository()
      groupInfoActivity.analyticsTracker = appComponent.conversationManager.get()
      groupInfoActivity.groupMemberRepository = GroupMemberRepository()
    }

    /**
     * Sets exactly the five base fields that most other inject methods copy at their start.
     * injectSaltAuthenticator reuses it directly.
     */
    override fun injectBase(baseActivity: BaseActivity) {
        baseActivity.colorHelper = createNetworkManager()
      baseActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      baseActivity.injector = appComponent.messageDeduplicator.get()
      baseActivity.preferences = appComponent.preferences.get()
      baseActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
    }

    /**
     * One field only, with no base block.
     */
    override fun injectIManage(iManageActivity: IManageActivity) {
        iManageActivity.dependency = appComponent.imageLoader.get()
    }

    /**
     * Base block, then the startup services. JidUtils is constructed directly; the rest come from
     * AppComponent providers and repository methods.
     */
    override fun injectLauncher(launcherActivity: LauncherActivity) {
        launcherActivity.colorHelper = createNetworkManager()
      launcherActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      launcherActivity.injector = appComponent.messageDeduplicator.get()
      launcherActivity.preferences = appComponent.preferences.get()
      launcherActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      launcherActivity.preferences = appComponent.preferences.get()
      launcherActivity.jidService = JidUtils()
      launcherActivity.mailerService = appComponent.olmMessageManager.get()
      launcherActivity.saltAccountService = appComponent.saltAccountStore.get()
      launcherActivity.lockScreenAutoLockTimeoutService = appComponent.tokenManager.get()
      launcherActivity.fileService = appComponent.chatManager.get()
      launcherActivity.broadcastMessageRepository = appComponent.broadcastRepository()
      launcherActivity.groupRepository = appComponent.groupRepository()
    }

    override
      /**
       * Base block plus the contact detail fields. These mix a cached activity-scoped object
       * (burnOptionsDialog) with new ones built on each call (MuteChatsDialog,
       * RosterCircleRepository).
       */
      fun injectContactInfo(contactInfoActivity: ContactInfoActivity) {
        contactInfoActivity.colorHelper = createNetworkManager()
      contactInfoActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      contactInfoActivity.injector = appComponent.messageDeduplicator.get()
      contactInfoActivity.preferences = appComponent.preferences.get()
      contactInfoActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      contactInfoActivity.presenter = appComponent.messageSender.get()
      contactInfoActivity.resourceService = appComponent.accountManager.get()
      appComponent.fileStore.get()
      contactInfoActivity.permissionService = appComponent.imageLoader.get()
      contactInfoActivity.preferences = appComponent.preferences.get()
      contactInfoActivity.timeService = appComponent.fileCache.get()
      // Bound to the component's activity and rebuilt on every call, as in injectGroupInfo.
      val muteDialog = MuteChatsDialog(activity)
      appComponent.fileCache.get()
      contactInfoActivity.muteDialog = muteDialog
      contactInfoActivity.muteService = appComponent.muteService()
      // The id-3 dialog, reused for every injection through this component.
      contactInfoActivity.burnOptionsDialog = burnOptionsDialog.get()
      contactInfoActivity.fileService = appComponent.chatManager.get()
      contactInfoActivity.messageBurner = appComponent.conversationManager.get()
      contactInfoActivity.mpopService = appComponent.olmSessionStore.get()
      contactInfoActivity.contactRepository = appComponent.contactRepository()
      contactInfoActivity.utilsService = appComponent.rosterSyncService.get()
      contactInfoActivity.messageRepository = appComponent.messageRepository()
      contactInfoActivity.callRepository = appComponent.callRepository()
      contactInfoActivity.rosterCircleRepository = RosterCircleRepository()
    }

    /**
     * Base block, then archive, permission, and the call, message and broadcast repositories.
     */
    override fun injectMain(mainActivity: MainActivity) {
        mainActivity.colorHelper = createNetworkManager()
      mainActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      mainActivity.injector = appComponent.messageDeduplicator.get()
      mainActivity.preferences = appComponent.preferences.get()
      mainActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      mainActivity.doNotDisturbService = appComponent.messageArchive.get()
      mainActivity.permissionService = appComponent.imageLoader.get()
      mainActivity.callRepository = appComponent.callRepository()
      mainActivity.messageRepository = appComponent.messageRepository()
      mainActivity.broadcastMessageRepository = appComponent.broadcastRepository()
    }

    override
      /**
       * Sets one field and skips the base block.
       */
      fun injectSettings(settingsActivity: SettingsActivity) {
        settingsActivity.resourceService = appComponent.accountManager.get()
      appComponent.messageSender.get()
    }

    /**
     * Delegates to injectBase. That compiles because SaltAuthenticatorActivity is a BaseActivity,
     * and the activity therefore receives only the five base fields.
     */
    override fun injectSaltAuthenticator(saltAuthenticatorActivity:
        SaltAuthenticatorActivity) {
        injectBase(saltAuthenticatorActivity)
    }

    override
      /**
       * Assigns the five base fields directly rather than through injectBase, then three
       * repositories and groupChatService.
       */
      fun injectForwardContactSelector(forwardContactActivity: ForwardContactSelectorActivity) {
        forwardContactActivity.colorHelper = createNetworkManager()
      forwardContactActivity.appDataHolder = appComponent.tokenStore.get()
      forwardContactActivity.injector = appComponent.messageDeduplicator.get()
      forwardContactActivity.preferences = appComponent.preferences.get()
      forwardContactActivity.navigator = appComponent.notificationService.get()
        forwardContactActivity.groupRepository = appComponent.groupRepository()
      forwardContactActivity.contactRepository = appComponent.contactRepository()
      forwardContactActivity.messageRepository = appComponent.messageRepository()
      forwardContactActivity.groupChatService = appComponent.thumbnailStore.get()
    }

    /**
     * Base block plus preferenceService, filled from the same preferences provider.
     */
    override fun injectBackupIntro(backupIntroActivity: BackupIntroActivity) {
        backupIntroActivity.colorHelper = createNetworkManager()
      backupIntroActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      backupIntroActivity.injector = appComponent.messageDeduplicator.get()
      backupIntroActivity.preferences = appComponent.preferences.get()
      backupIntroActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      backupIntroActivity.preferenceService = appComponent.preferences.get()
    }

    override
      /**
       * The same fourteen assignments as injectCall, in the same order, plus mpopService. Neither
       * method sets the base fields, so a new call dependency usually needs adding to both.
       */
      fun injectConferenceCall(conferenceCallActivity: ConferenceCallActivity) {
        conferenceCallActivity.contactRepository = appComponent.contactRepository()
      conferenceCallActivity.callActionButtonService = appComponent.mediaStorage.get()
      conferenceCallActivity.callService = appComponent.groupManager.get()
      conferenceCallActivity.callEventBus = appComponent.contactStore.get()
      conferenceCallActivity.videoCaptureService = appComponent.notificationBuilder.get()
      conferenceCallActivity.videoContextService = appComponent.notificationChannels.get()
      conferenceCallActivity.webRTCCallService = appComponent.notificationPoster.get()
      conferenceCallActivity.peerConnectionHelper = appComponent.conversationStore.get()
      conferenceCallActivity.peerHandlerService = appComponent.notificationHandler.get()
      conferenceCallActivity.lockScreenPauseService = appComponent.tokenStore.get()
      conferenceCallActivity.callSoundEffectService = appComponent.groupStore.get()
      conferenceCallActivity.permissionService = appComponent.imageLoader.get()
      conferenceCallActivity.preferenceService = appComponent.preferences.get()
      conferenceCallActivity.callActionButtonStates = appComponent.mediaCache.get()
      conferenceCallActivity.mpopService = appComponent.olmSessionStore.get()
    }

    override
      /**
       * Base block. The attachment and broadcast fields match those of injectBroadcastInfo and
       * injectBroadcastChannel, with permissionService added.
       */
      fun injectNewBroadcastPost(newBroadcastPostActivity: NewBroadcastPostActivity) {
        newBroadcastPostActivity.colorHelper = createNetworkManager()
      newBroadcastPostActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      newBroadcastPostActivity.injector = appComponent.messageDeduplicator.get()
      newBroadcastPostActivity.preferences = appComponent.preferences.get()
      newBroadcastPostActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      newBroadcastPostActivity.permissionService = appComponent.imageLoader.get()
      PDFPreviewProvider()
      newBroadcastPostActivity.fileService = appComponent.chatManager.get()
      newBroadcastPostActivity.attachmentRepository = AttachmentRepository()
      newBroadcastPostActivity.groupRepository = appComponent.groupRepository()
      newBroadcastPostActivity.broadcastMessageService = appComponent.cacheStore.get()
    }

    /**
     * Base block plus backupSigner.
     */
    override fun injectRestoreBackup(restoreBackupActivity: RestoreBackupActivity) {
        restoreBackupActivity.colorHelper = createNetworkManager()
      restoreBackupActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      restoreBackupActivity.injector = appComponent.messageDeduplicator.get()
      restoreBackupActivity.preferences = appComponent.preferences.get()
      restoreBackupActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      restoreBackupActivity.backupSigner = appComponent.backupSigner.get()
    }

    override
      /**
       * Covers AbstractConversationActivity with the conversation fields shared by the three
       * conversation injectors, stopping at confirmBurnMessageDialog. It sets neither fileCache
       * nor the group fields.
       */
      fun injectGroupConversationBase(groupConversationBase: AbstractConversationActivity) {
        groupConversationBase.colorHelper = createNetworkManager()
      groupConversationBase.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      groupConversationBase.injector = appComponent.messageDeduplicator.get()
      groupConversationBase.preferences = appComponent.preferences.get()
      groupConversationBase.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      groupConversationBase.replyService = appComponent.storageManager.get()
      groupConversationBase.permissionService = appComponent.imageLoader.get()
      groupConversationBase.progressDialogFactory = appComponent.messageSender.get()
      groupConversationBase.fileService = appComponent.chatManager.get()
      groupConversationBase.jidUtils = JidUtils()
      groupConversationBase.exportUtils =
          createContactRepository()
      groupConversationBase.conversationAudioProgressListener = activityModule.audioPlayer.get()
      groupConversationBase.audioPreviewProgressListener = activityModule.audioPreviewPlayer.get()
      PDFPreviewProvider()
      appComponent.messageDispatcher.get()
      groupConversationBase.activityIOScope = mainScope.get()
      groupConversationBase.conversationAdapter = audioMessageBase.get()
      groupConversationBase.messageInfoService = appComponent.timeProvider.get()
      groupConversationBase.messageRepository = appComponent.messageRepository()
      groupConversationBase.contactRepository = appComponent.contactRepository()
      groupConversationBase.textUtilsService = appComponent.attachmentUploader.get()
      appComponent.olmSessionStore.get()
      groupConversationBase.groupMemberRepository = GroupMemberRepository()
      groupConversationBase.broadcastMessageRepository = appComponent.broadcastRepository()
      groupConversationBase.confirmBurnMessageDialog = notifyHelper.get()
    }

    override
      /**
       * Five data-access fields, no base block; a subset of what injectMediaFeed sets.
       */
      fun injectMediaFeedFlow(mediaFeedFlowActivity: MediaFeedFlowActivity) {
        mediaFeedFlowActivity.chatManager = appComponent.chatManager.get()
       mediaFeedFlowActivity.olmSessionStore = appComponent.olmSessionStore.get()
       mediaFeedFlowActivity.accountStore = appComponent.contactRepository()
      mediaFeedFlowActivity.messageRepository = appComponent.messageRepository()
      mediaFeedFlowActivity.thumbnailStore = appComponent.thumbnailStore.get()
    }

    override
      /**
       * Sets everything injectGroupConversationBase sets, then conferenceService and
       * groupRepository. Like the other conversation injectors, it shares mainScope and the id-1
       * adapter within the component.
       */
      fun injectGroupConversation(abstractConvBase: GroupConversationActivity) {
        abstractConvBase.colorHelper = createNetworkManager()
      abstractConvBase.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      abstractConvBase.injector = appComponent.messageDeduplicator.get()
      abstractConvBase.preferences = appComponent.preferences.get()
      abstractConvBase.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      abstractConvBase.replyService = appComponent.storageManager.get()
      abstractConvBase.permissionService = appComponent.imageLoader.get()
      abstractConvBase.progressDialogFactory = appComponent.messageSender.get()
      abstractConvBase.fileService = appComponent.chatManager.get()
      abstractConvBase.jidUtils = JidUtils()
      abstractConvBase.exportUtils =
          createContactRepository()
      abstractConvBase.conversationAudioProgressListener = activityModule.audioPlayer.get()
      abstractConvBase.audioPreviewProgressListener = activityModule.audioPreviewPlayer.get()
      PDFPreviewProvider()
      appComponent.messageDispatcher.get()
      abstractConvBase.activityIOScope = mainScope.get()
      abstractConvBase.conversationAdapter = audioMessageBase.get()
      abstractConvBase.messageInfoService = appComponent.timeProvider.get()
      abstractConvBase.messageRepository = appComponent.messageRepository()
      abstractConvBase.contactRepository = appComponent.contactRepository()
      abstractConvBase.textUtilsService = appComponent.attachmentUploader.get()
      appComponent.olmSessionStore.get()
      abstractConvBase.groupMemberRepository = GroupMemberRepository()
      abstractConvBase.broadcastMessageRepository = appComponent.broadcastRepository()
      abstractConvBase.confirmBurnMessageDialog = notifyHelper.get()
      AppComponent.createImageCache(appComponent)
      appComponent.clockService.get()
      abstractConvBase.conferenceService = appComponent.localMediaCache.get()
      abstractConvBase.groupRepository = appComponent.groupRepository()
    }

    /**
     * Base block, then the same message-view sources as injectFindMessageById.
     * groupMemberRepository gets a new GroupMemberRepository.
     */
    override fun injectMessageInfo(messageInfoActivity: MessageInfoActivity) {
        messageInfoActivity.colorHelper = createNetworkManager()
      messageInfoActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      messageInfoActivity.injector = appComponent.messageDeduplicator.get()
      messageInfoActivity.preferences = appComponent.preferences.get()
      messageInfoActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      AppComponent.createImageCache(appComponent)
      appComponent.clockService.get()
      appComponent.fileStore.get()
      messageInfoActivity.messageInfoPreferences = appComponent.accountManager.get()
      appComponent.imageLoader.get()
      messageInfoActivity.chatManager = appComponent.chatManager.get()
      messageInfoActivity.audioPlayer = activityModule.audioPlayer.get()
      PDFPreviewProvider()
      messageInfoActivity.messageInfoAdapter = messageInfoAdapter.get()
      messageInfoActivity.audioMessageAdapter = audioMessageAdapter.get()
      messageInfoActivity.groupMemberRepository = GroupMemberRepository()
    }

    override
      /**
       * Base block plus the developer tools.
       */
      fun injectDeveloperSettings(devSettingsActivity: DeveloperSettingsActivity) {
        devSettingsActivity.colorHelper = createNetworkManager()
      devSettingsActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
     devSettingsActivity.injector = appComponent.messageDeduplicator.get()
      devSettingsActivity.preferences = appComponent.preferences.get()
      devSettingsActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
  devSettingsActivity.settings = appComponent.conversationStore.get()
      devSettingsActivity.loggingService = appComponent.userManager.get()
      devSettingsActivity.permissionService = appComponent.imageLoader.get()
      createSettingsManager()
      // createAccountManager builds a new app.account.AccountManager on each call.
      devSettingsActivity.devSettingsService = createAccountManager()
    }

    override
      /**
       * Has an empty body, so calling it changes nothing.
       */
      fun injectNothing() {
    }

    override
      /**
       * Base block plus permissionHelper and contactListMapper.
       */
      fun injectContactSelector(contactSelectActivity: ContactSelectorActivity) {
        contactSelectActivity.colorHelper = createNetworkManager()
      contactSelectActivity.appDataHolder = appComponent.tokenStore.get()
     appComponent.messageSender.get()
      contactSelectActivity.injector = appComponent.messageDeduplicator.get()
      contactSelectActivity.preferences = appComponent.preferences.get()
      contactSelectActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      contactSelectActivity.permissionHelper = appComponent.imageLoader.get()
      contactSelectActivity.contactListMapper = appComponent.localMediaCache.get()
    }

    override
      /**
       * Base block and the broadcast fields also set by injectBroadcastChannel.
       * AttachmentRepository is new per call.
       */
      fun injectBroadcastInfo(broadcastInfoActivity: BroadcastInfoActivity) {
        broadcastInfoActivity.colorHelper = createNetworkManager()
      broadcastInfoActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      broadcastInfoActivity.injector = appComponent.messageDeduplicator.get()
      broadcastInfoActivity.preferences = appComponent.preferences.get()
      broadcastInfoActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      broadcastInfoActivity.fileService = appComponent.chatManager.get()
      broadcastInfoActivity.attachmentRepository = AttachmentRepository()
      broadcastInfoActivity.groupRepository = appComponent.groupRepository()
      broadcastInfoActivity.broadcastMessageService = appComponent.cacheStore.get()
    }

    override
      /**
       * Returns a new ViewModelFactoryProvider on each call, constructed with both modules and
       * self.
       */
      fun createViewModelFactory(): ViewModelFactoryProvider =
      ViewModelFactoryProvider(appComponent, activityModule, self)

    override
      /**
       * Base block, then the report, archive and image fields.
       */
      fun injectLockScreen(lockScreenActivity: LockScreenActivity) {
        lockScreenActivity.colorHelper = createNetworkManager()
      lockScreenActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      lockScreenActivity.injector = appComponent.messageDeduplicator.get()
      lockScreenActivity.preferences = appComponent.preferences.get()
      lockScreenActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      lockScreenActivity.reportHandler = appComponent.reportHandler.get()
      appComponent.settingsManager.get()
      lockScreenActivity.messageArchive = appComponent.messageArchive.get()
      lockScreenActivity.imageLoader = appComponent.imageLoader.get()
    }

    /**
     * Builds a new FontSizeDialog for the component's activity, using the app preferences.
     */
    fun createSettingsManager(): FontSizeDialog =
        FontSizeDialog(activity, appComponent.preferences.get())

    /**
     * Builds a new AccountManager from preferences, the message, contact and group repositories, a
     * new GroupMemberRepository and dbHelper. The arguments are positional, so their order follows
     * the constructor.
     */
    fun createAccountManager(): AccountManager = AccountManager(
       appComponent.preferences.get(), appComponent.messageRepository(),
      appComponent.contactRepository(), appComponent.groupRepository(),
      GroupMemberRepository(), appComponent.dbHelper.get())

    /**
     * Builds a new GroupManager bound to the component's activity. injectCreateGroup and
     * injectEditGroup use it for editAvatarDialog and chatStore.
     */
    fun createGroupManager(): GroupManager =
        GroupManager(activity, appComponent.accountManager.get())

    /**
     * Builds a new AttachmentExporter around chatManager. The conversation injectors use it as
     * exportUtils.
     */
    fun createContactRepository(): AttachmentExporter =
        AttachmentExporter(appComponent.chatManager.get())

    /**
     * Builds a new ThemeResolver from conversationStore and notificationHandler. Most inject
     * methods call it first to fill colorHelper.
     */
    fun createNetworkManager(): ThemeResolver = ThemeResolver(appComponent.conversationStore.get(),
        appComponent.notificationHandler.get())

    /**
     * Builds the key set for Hilt's DefaultViewModelFactories: fully qualified view model class
     * names, collected into an ImmutableSet and passed together with a ModuleProvider to the
     * factory's newInstance.
     */
    override fun createViewModelMap(): DefaultViewModelFactories.InternalFactoryFactory {
       // Holds the 26 names that are copied in after the first six keys. Its length has to stay
       // equal to the copy count passed to System.arraycopy below.
       val viewModels = arrayOf(
          "com.fenvotor.saltim.media.camera.CameraActivityViewModel",
         "com.fenvotor.saltim.ui.viewmodel.ContactInfoActivityViewModel",
           "com.fenvotor.saltim.ui.creategroup.viewmodel.CreateGroupActivityViewModel",
          "com.fenvotor.saltim.ui.editgroupinfo.viewmodel.EditGroupActivityViewModel",
           "com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivityViewModel",
          "com.fenvotor.saltim.conversation.viewmodel.GroupConversationActivityViewModel",
           "com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel",
           "com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel",
           "com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel",
           "com.fenvotor.saltim.imanage.ui.viewmodel.IManageSharedViewModel",
           "com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspaceFragmentViewModel",
           "com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspacesFragmentViewModel",
           "com.fenvotor.saltim.ui.mpop.adddevice.MPopAddDeviceFragmentViewModel",
           "com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragmentViewModel",
           "com.fenvotor.saltim.ui.main.MainActivityViewModel",
           "com.fenvotor.saltim.ui.zalbeRix.ManageLocalAttachmentsFragmentViewModel",
           "com.fenvotor.saltim.ui.viewmodel.MessageFragmentViewModel",
          "com.fenvotor.saltim.viewmodels.MessageInfoViewModel",
           "com.fenvotor.saltim.ui.viewmodel.NewBroadcastPostActivityViewModel",
           "com.fenvotor.saltim.ui.profile.viewmodel.ProfileFragmentViewModel",
           "com.fenvotor.saltim.auth.SaltAuthenticatorActivityViewModel",
          "com.fenvotor.saltim.viewmodels.SettingsFragmentViewModel",
           "com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel",
          "com.fenvotor.saltim.ui.viewmodel.StatisticsActivityViewModel",
           "com.fenvotor.saltim.ui.pdfviewer.ViewPdfActivityViewModel",
           "com.fenvotor.saltim.ui.viewmodel.ViewVideoFragmentViewModel",
        )
        // 32 view model keys: these six first, then the 26 above
        val keys = arrayOfNulls<String>(32)
        // Taken together with the array above, the 32 names run in alphabetical order of simple
        // class name. A set lookup does not depend on position, so the order serves only
        // readability.
        keys[0] = "com.fenvotor.saltim.conversation.viewmodel.AbstractConversationActivityViewModel"
        keys[1] = "com.fenvotor.saltim.ui.favourites.viewmodel.AddFavouritesViewModel"
        keys[2] = "com.fenvotor.saltim.ui.viewmodel.BroadcastChannelActivityViewModel"
        keys[3] = "com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel"
        keys[4] = "com.fenvotor.saltim.calls.ui.viewmodel.CallDetailActivityViewModel"
        keys[5] = "com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel"
        // Copies viewModels[0..25] into keys[6..31]. Adding a name to viewModels without raising
        // both 26 and 32 leaves it out of the set. Raising 26 alone runs past the end of keys and
        // throws ArrayIndexOutOfBoundsException. Raising 32 alone leaves null slots.
        System.arraycopy(viewModels, 0, keys, 6, 26)
        // requireNoNulls throws IllegalArgumentException if any slot is still null, so a size
        // mismatch fails here. ImmutableSet.copyOf keeps the first-seen order and drops repeated
        // names, so a name listed twice counts once.
        val keySet = ImmutableSet.copyOf(keys.requireNoNulls())
        // ModuleProvider is built new from appComponent and activityModule, without self.
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(keySet, ModuleProvider(appComponent, activityModule))
    }

    override
      /**
       * Like createViewModelFactory, returns a new MessageFactoryProvider per call, built with
       * both modules and self.
       */
      fun createMessageFactory(): MessageFactoryProvider =
        MessageFactoryProvider(appComponent, activityModule, self)

    /**
     * Base block, then a new GroupManager, the file and permission services, and a second field
     * also filled from tokenStore.
     */
    override fun injectCreateGroup(createGroupActivity: CreateGroupActivity) {
        createGroupActivity.colorHelper = createNetworkManager()
      createGroupActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      createGroupActivity.injector = appComponent.messageDeduplicator.get()
      createGroupActivity.preferences = appComponent.preferences.get()
      createGroupActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      // A new GroupManager, bound to the component's activity rather than to createGroupActivity.
      createGroupActivity.editAvatarDialog = createGroupManager()
      createGroupActivity.fileService = appComponent.chatManager.get()
      createGroupActivity.permissionService = appComponent.imageLoader.get()
      createGroupActivity.loadingController = appComponent.tokenStore.get()
      createGroupActivity.contactRepository = appComponent.contactRepository()
    }

    /**
     * Base block plus the file service and a new AttachmentRepository.
     */
    override fun injectViewPdf(viewPdfActivity: ViewPDFActivity) {
        viewPdfActivity.colorHelper = createNetworkManager()
      viewPdfActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      viewPdfActivity.injector = appComponent.messageDeduplicator.get()
      viewPdfActivity.preferences = appComponent.preferences.get()
      viewPdfActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      viewPdfActivity.fileService = appComponent.chatManager.get()
      viewPdfActivity.attachmentRepository = AttachmentRepository()
    }

    override
      /**
       * The same four fields as injectBroadcastInfo after the base block. Each is an independent
       * assignment, so the different order has no effect.
       */
      fun injectBroadcastChannel(
        broadcastChannelActivity: BroadcastChannelActivity
    ) {
        broadcastChannelActivity.colorHelper = createNetworkManager()
      broadcastChannelActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      broadcastChannelActivity.injector = appComponent.messageDeduplicator.get()
      broadcastChannelActivity.preferences = appComponent.preferences.get()
      broadcastChannelActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      broadcastChannelActivity.fileService = appComponent.chatManager.get()
      broadcastChannelActivity.groupRepository = appComponent.groupRepository()
      broadcastChannelActivity.attachmentRepository = AttachmentRepository()
      broadcastChannelActivity.broadcastMessageService = appComponent.cacheStore.get()
    }

    /**
     * Fills the call screen services straight from AppComponent, with no base block and no
     * activity-scoped objects.
     */
    override fun injectCall(callActivity: CallActivity) {
        callActivity.contactRepository = appComponent.contactRepository()
      callActivity.callActionButtonService = appComponent.mediaStorage.get()
      callActivity.callService = appComponent.groupManager.get()
      callActivity.callEventBus = appComponent.contactStore.get()
      callActivity.videoCaptureService = appComponent.notificationBuilder.get()
      callActivity.videoContextService = appComponent.notificationChannels.get()
      callActivity.webRTCCallService = appComponent.notificationPoster.get()
      callActivity.peerConnectionHelper = appComponent.conversationStore.get()
      callActivity.peerHandlerService = appComponent.notificationHandler.get()
      callActivity.lockScreenPauseService = appComponent.tokenStore.get()
      callActivity.callSoundEffectService = appComponent.groupStore.get()
      callActivity.permissionService = appComponent.imageLoader.get()
      callActivity.preferenceService = appComponent.preferences.get()
      callActivity.callActionButtonStates = appComponent.mediaCache.get()
    }

    /**
     * Only the base block, the same assignments as injectBase.
     */
    override fun injectViewImage(viewImageActivity: ViewImageActivity) {
        viewImageActivity.colorHelper = createNetworkManager()
      viewImageActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      viewImageActivity.injector = appComponent.messageDeduplicator.get()
      viewImageActivity.preferences = appComponent.preferences.get()
      viewImageActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
    }

    override
      /**
       * Same shape as injectCreateGroup: base block, a GroupManager from createGroupManager, file
       * and permission services, and a field filled from tokenStore.
       */
      fun injectEditGroup(editGroupActivity: EditGroupActivity) {
        editGroupActivity.colorHelper = createNetworkManager()
      editGroupActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      editGroupActivity.injector = appComponent.messageDeduplicator.get()
      editGroupActivity.preferences = appComponent.preferences.get()
      editGroupActivity.navigator = appComponent.notificationService.get()
      appComponent.sessionManager.get()
      editGroupActivity.chatStore = createGroupManager()
      editGroupActivity.fileService = appComponent.chatManager.get()
      editGroupActivity.permissionService = appComponent.imageLoader.get()
      editGroupActivity.loadingState = appComponent.tokenStore.get()
    }

    // Creates the activity-scoped binding selected by providerId
    class SwitchProvider<T : Any>(
        val appComponent: AppComponent,
        val module: ActivityModule,
        val parentComponent: ActivityComponentImpl,
        val providerId: Int,
    ) : Provider<T> {
        /**
         * T is erased at runtime, so the cast in each branch is not checked here. A caller whose
         * declared type does not match the id gets a ClassCastException where it uses the value.
         */
        @Suppress("UNCHECKED_CAST")
        override
          /**
           * Builds a new object on every call; the reuse within one component comes from the
           * DoubleCheck wrappers in ActivityComponentImpl, not from this class. For example,
           * calling SwitchProvider(..., 3).get() twice yields two BurnOptionsDialogs, whereas
           * calling burnOptionsDialog.get() twice yields one.
           */
          fun get(): T = when (providerId) {
                // Id 0 needs no dependencies.
                0 ->
                  ActivityIOScope() as T
                // Id 1: the constructor takes the activity, the module audio player and three app
                // objects, then eleven fields are assigned. Branch 5 repeats this sequence for
                // AudioMessageAdapter, so changes need making in both.
                1 -> {
      val activity = parentComponent.activity
      val audioPlayer = module.audioPlayer.get()
       val permissionChecker = appComponent.imageLoader.get()
                    val clockService = appComponent.clockService.get()
                    val messageHelper = AppComponent.createImageCache(appComponent)
                    val instance = AudioMessageBase(activity, audioPlayer, permissionChecker, clockService,
                     messageHelper)
                    // These fields are assigned after the constructor returns, so code running
                    // inside the constructor sees them unset.
                    instance.fileCache = appComponent.fileCache.get()
                    // Reads the parent's cached mainScope, the same ActivityIOScope that the
                    // conversation injectors store in activityIOScope.
                    instance.scope = parentComponent.mainScope.get()
                    instance.fileStore = appComponent.fileStore.get()
                    instance.preferences = appComponent.preferences.get()
                    instance.chatManager = appComponent.chatManager.get()
                    instance.olmSessionStore = appComponent.olmSessionStore.get()
        instance.messageRepository = appComponent.messageRepository()
       instance.attachmentUploader = appComponent.attachmentUploader.get()
      instance.sessionStore = appComponent.groupRepository()
     instance.groupMemberRepository = GroupMemberRepository()
    instance.accountStore = appComponent.contactRepository()
                    instance as T
}
// Id 2: a NotifyHelper built with the component's activity and accountManager.
2 ->
  NotifyHelper(parentComponent.activity, appComponent.accountManager.get()
    ) as T
// Id 3: takes clock and conversationManager from AppComponent. clock is a different provider from
// the clockService used by ids 1 and 5.
3 -> BurnOptionsDialog(parentComponent.activity,
          appComponent.clock.get(), appComponent.conversationManager.get()) as T
           // Id 4: OlmSessionRecordRepository and GroupMemberRepository are constructed inline
           // rather than taken from AppComponent.
           4 ->
            MessageInfoAdapter(parentComponent.activity, appComponent.preferences.get(),
             OlmSessionRecordRepository(), GroupMemberRepository()) as T
                        // Id 5: the same construction and field sequence as id 1, producing the
                        // subtype.
                        5  -> {
                val activity = parentComponent.activity
        val audioPlayer = module.audioPlayer.get()
        val permissionChecker = appComponent.imageLoader.get()
      val clockService = appComponent.clockService.get()
                        val messageHelper = AppComponent.createImageCache(appComponent)
        // Declared as AudioMessageBase, so the field assignments below compile against the base
        // type while the object is an AudioMessageAdapter.
        val instance: AudioMessageBase = AudioMessageAdapter(activity, audioPlayer, permissionChecker, clockService, messageHelper)
        instance.fileCache = appComponent.fileCache.get()
                        instance.scope = parentComponent.mainScope.get()
                        instance.fileStore = appComponent.fileStore.get()
                        instance.preferences = appComponent.preferences.get()
                        instance.chatManager = appComponent.chatManager.get()
                        instance.olmSessionStore = appComponent.olmSessionStore.get()
       instance.messageRepository = appComponent.messageRepository()
        instance.attachmentUploader = appComponent.attachmentUploader.get()
       instance.sessionStore = appComponent.groupRepository()
        instance.groupMemberRepository = GroupMemberRepository()
        instance.accountStore = appComponent.contactRepository()
                      instance as T
}
           // Id 6: activity first, then fileCache, olmSessionStore, conferenceParticipantHelper()
           // and contactRepository().
           6 ->
            CallListAdapter(parentComponent.activity, appComponent.fileCache.get(),
              appComponent.olmSessionStore.get(), appComponent.conferenceParticipantHelper(),
              appComponent.contactRepository()) as T
                        // Id 7: thirteen positional constructor arguments with the activity first,
                        // including a new GroupMemberRepository.
                        7  ->
                ConversationAdapter(parentComponent.activity, appComponent.messageRepository(),
                 appComponent.preferences.get(), appComponent.fileCache.get(),
                 appComponent.accountManager.get(), appComponent.contactRepository(),
                  appComponent.chatManager.get(), appComponent.olmSessionStore.get(),
                  appComponent.attachmentUploader.get(), appComponent.attachmentStore.get(),
                   appComponent.groupRepository(), GroupMemberRepository(),
                   appComponent.thumbnailStore.get()) as T
            // Id 8: sixteen positional arguments with the activity in eighth position, unlike the
            // other branches that take it. AttachmentRepository and GroupMemberRepository are
            // constructed new.
            8  ->
              BroadcastMessageAdapter(appComponent.broadcastRepository(), appComponent.cacheStore.get(),
               appComponent.messageRepository(), appComponent.preferences.get(),
                appComponent.fileCache.get(), appComponent.accountManager.get(),
                appComponent.contactRepository(), parentComponent.activity,
                 appComponent.chatManager.get(), appComponent.olmSessionStore.get(),
                 appComponent.attachmentUploader.get(), appComponent.attachmentStore.get(),
                 appComponent.groupRepository(), AttachmentRepository(),
                 GroupMemberRepository(), appComponent.thumbnailStore.get()) as
                  T
       // Id 9: activity, rosterService, preferences, conversationManager and callRepository().
       9  ->
        BurnLogsDependencies(parentComponent.activity, appComponent.rosterService.get(),
                 appComponent.preferences.get(), appComponent.conversationManager.get(),
                      appComponent.callRepository()) as T
         // Id 10, the highest id. The else branch throws AssertionError carrying the id for
         // anything outside 0 to 10, for example 11 or -1.
         10 ->
          AutoLockDialog(parentComponent.activity, appComponent.accountManager.get(),
                 appComponent.preferences.get()) as T
                else ->
                  throw AssertionError(providerId)
            }
    }
}
