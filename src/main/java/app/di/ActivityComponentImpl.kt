package app.di

import android.app.Activity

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

import app.scope.MainScope
import app.chat.broadcast.AudioMessageAdapter
import app.chat.broadcast.BroadcastMessageAdapter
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
import app.calllog.CallListAdapter
import app.groups.GroupManager
import app.modules.ScopeHolder
import app.notify.NotifyHelper
import app.theme.ThemeResolver
import app.util.JidUtils
import messages.AudioMessageBase

/**
 * Activity-level component. Each inject method fills the fields of one activity type from the app
 * component and the activity module. Objects that take the activity are built through
 * SwitchProvider by numeric id.
 */
class ActivityComponentImpl(
    val appComponent: AppComponent,
    val activityModule: ActivityModule,
    val scopeHolder: ScopeHolder,
    val activity: Activity,
) : app.di.ActivityComponentBase() {
    /**
     * Passed to every SwitchProvider and factory provider so they can reach this component's
     * activity and its other providers at get time.
     */
    val self: ActivityComponentImpl = this

    /**
     * Providers 1 and 5 read parentComponent.mainScope when their get runs. This field must
     * therefore be assigned before either of them is first asked for, which is why it is declared
     * first.
     */
    var mainScope: jf.a_2<MainScope> = ef.a_2.a(SwitchProvider(
      appComponent, activityModule, self, 0))
    var audioMessageBase: jf.a_2<AudioMessageBase> =
        ef.a_2.a(SwitchProvider(appComponent, activityModule, self, 1))
    var notifyHelper: jf.a_2<NotifyHelper> =
        ef.a_2.a(SwitchProvider(appComponent, activityModule, self, 2))
    var burnOptionsDialog: jf.a_2<BurnOptionsDialog> =
        ef.a_2.a(SwitchProvider(appComponent, activityModule, self, 3))
    var messageInfoAdapter: jf.a_2<MessageInfoAdapter> =
        ef.a_2.a(SwitchProvider(appComponent, activityModule, self, 4))
    var audioMessageAdapter: jf.a_2<AudioMessageAdapter> =
        ef.a_2.a(SwitchProvider(appComponent, activityModule, self, 5))
    var callListAdapter: jf.a_2<CallListAdapter> =
        ef.a_2.a(SwitchProvider(appComponent, activityModule, self, 6))
    var conversationAdapter: jf.a_2<ConversationAdapter> =
        ef.a_2.a(SwitchProvider(appComponent, activityModule, self, 7))
    var broadcastMessageAdapter: jf.a_2<BroadcastMessageAdapter> =
        ef.a_2.a(SwitchProvider(appComponent, activityModule, self, 8))
    var burnLogsDependencies: jf.a_2<BurnLogsDependencies> =
        ef.a_2.a(SwitchProvider(appComponent, activityModule, self, 9))
    var autoLockDialog: jf.a_2<AutoLockDialog> =
        ef.a_2.a(SwitchProvider(appComponent, activityModule, self, 10))

    override fun injectGroupInviteSelector(groupInviteSelectorActivity: GroupInviteSelectorActivity)
        {
        groupInviteSelectorActivity.colorHelper = createNetworkManager()
      groupInviteSelectorActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      groupInviteSelectorActivity.preferences = appComponent.messageDeduplicator.get()
      groupInviteSelectorActivity.navigator = appComponent.preferences.get()
      groupInviteSelectorActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      groupInviteSelectorActivity.permissionService = appComponent.imageLoader.get()
      groupInviteSelectorActivity.contactStatusHolder = appComponent.localMediaCache.get()
      groupInviteSelectorActivity.accountStore = appComponent.createAccountStore()
      groupInviteSelectorActivity.sessionStore = appComponent.createSessionStore()
    }

    override fun injectCallDetail(callDetailActivity: CallDetailActivity) {
        callDetailActivity.colorHelper = createNetworkManager()
      callDetailActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      callDetailActivity.preferences = appComponent.messageDeduplicator.get()
      callDetailActivity.navigator = appComponent.preferences.get()
      callDetailActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      callDetailActivity.imageLoader = appComponent.imageLoader.get()
      callDetailActivity.preferenceService = appComponent.preferences.get()
      callDetailActivity.presenceStore = appComponent.olmSessionStore.get()
      callDetailActivity.policy = appComponent.createPolicy()
      callDetailActivity.accountStore = appComponent.createAccountStore()
      callDetailActivity.dataSource = appComponent.createDataSource()
    }

    override
      /**
       * Matches injectGroupConversationBase field for field, plus the message helper build and
       * fileCache at the end. Keep the shared part in step.
       */
      fun injectSingleConversation(singleConversationActivity: SingleConversationActivity) {
        singleConversationActivity.colorHelper = createNetworkManager()
      singleConversationActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      singleConversationActivity.preferences = appComponent.messageDeduplicator.get()
      singleConversationActivity.navigator = appComponent.preferences.get()
      singleConversationActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      singleConversationActivity.replyService = appComponent.storageManager.get()
      singleConversationActivity.permissionService = appComponent.imageLoader.get()
      singleConversationActivity.fileService = appComponent.messageSender.get()
      singleConversationActivity.jidUtils = appComponent.chatManager.get()
      // A new JidUtils is created for each injection.
      singleConversationActivity.exportUtils = JidUtils()
      singleConversationActivity.conversationAudioProgressListener =
          createContactRepository()
      singleConversationActivity.audioPreviewProgressListener = activityModule.audioPlayer.get()
      singleConversationActivity.pdfPreviewProvider = activityModule.audioPreviewPlayer.get()
      PDFPreviewProvider()
      appComponent.messageDispatcher.get()
      // mainScope, audioMessageBase and notifyHelper come from this component's own providers, not
      // the app component.
      singleConversationActivity.conversationAdapter = mainScope.get()
      singleConversationActivity.messageInfoService = audioMessageBase.get()
      singleConversationActivity.messageRepository = appComponent.timeProvider.get()
      singleConversationActivity.contactRepository = appComponent.createMessageRepository()
      singleConversationActivity.textUtilsService = appComponent.createAccountStore()
      singleConversationActivity.groupMemberRepository = appComponent.attachmentUploader.get()
      appComponent.olmSessionStore.get()
      // A new GroupMemberRepository is created for every injection.
      singleConversationActivity.confirmBurnMessageDialog = GroupMemberRepository()
      singleConversationActivity.notifier = appComponent.createNotifier()
      singleConversationActivity.clockService = notifyHelper.get()
      AppComponent.buildMessageHelper(appComponent)
      appComponent.clockService.get()
      singleConversationActivity.fileCache = appComponent.fileCache.get()
    }

    override
      /**
       * Sets nothing, for callers that need an injection step with no fields.
       */
      fun injectEmpty() {
    }

    override
      /**
       * Same as injectMediaFeedFlow plus messageDeduplicator and sessionStore.
       */
      fun injectMediaFeed(mediaFeedActivity: MediaFeedActivity) {
        mediaFeedActivity.messageDeduplicator = appComponent.messageDeduplicator.get()
        mediaFeedActivity.chatManager = appComponent.chatManager.get()
       mediaFeedActivity.olmSessionStore = appComponent.olmSessionStore.get()
      mediaFeedActivity.sessionStore = appComponent.createSessionStore()
      mediaFeedActivity.accountStore = appComponent.createAccountStore()
      mediaFeedActivity.messageRepository = appComponent.createMessageRepository()
      mediaFeedActivity.thumbnailStore = appComponent.thumbnailStore.get()
     }

    override fun injectConferenceInviteSelector(conferenceInviteSelectorActivity:
        ConferenceInviteSelectorActivity) {
        conferenceInviteSelectorActivity.colorHelper = createNetworkManager()
      conferenceInviteSelectorActivity.appDataHolder = appComponent.tokenStore.get()
     appComponent.messageSender.get()
    conferenceInviteSelectorActivity.preferences = appComponent.messageDeduplicator.get()
      conferenceInviteSelectorActivity.navigator = appComponent.preferences.get()
     conferenceInviteSelectorActivity.sessionManager = appComponent.navigator.get()
     appComponent.sessionManager.get()
      conferenceInviteSelectorActivity.permissionService = appComponent.imageLoader.get()
     conferenceInviteSelectorActivity.contactStatusHolder = appComponent.localMediaCache.get()
     conferenceInviteSelectorActivity.olmSessionStore = appComponent.olmSessionStore.get()
     conferenceInviteSelectorActivity.accountStore = appComponent.createAccountStore()
    }

  /**
   * Wired almost the same as injectMessageInfo. The account manager goes to accountManager here
   * and to messageInfoPreferences there.
   */
  override fun injectFindMessageById(findMessageId: FindMessageByIDActivity) {
    findMessageId.colorHelper = createNetworkManager()
    findMessageId.appDataHolder = appComponent.tokenStore.get()
    appComponent.messageSender.get()
    findMessageId.preferences = appComponent.messageDeduplicator.get()
    findMessageId.navigator = appComponent.preferences.get()
    findMessageId.sessionManager = appComponent.navigator.get()
    appComponent.sessionManager.get()
    AppComponent.buildMessageHelper(appComponent)
    appComponent.clockService.get()
    appComponent.fileStore.get()
    findMessageId.accountManager = appComponent.accountManager.get()
    appComponent.imageLoader.get()
    findMessageId.chatManager = appComponent.chatManager.get()
    findMessageId.audioPlayer = activityModule.audioPlayer.get()
    PDFPreviewProvider()
    // Adapters come from this component's providers 4 and 5, which build a new instance on each
    // get.
    findMessageId.messageInfoAdapter = messageInfoAdapter.get()
    findMessageId.audioMessageAdapter = audioMessageAdapter.get()
    findMessageId.groupMemberRepository = GroupMemberRepository()
  }

    override fun injectPassCodeSetup(passSetupActivity: PassCodeSetupActivity) {
        passSetupActivity.colorHelper = createNetworkManager()
      passSetupActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      passSetupActivity.preferences = appComponent.messageDeduplicator.get()
      passSetupActivity.navigator = appComponent.preferences.get()
      passSetupActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      passSetupActivity.appLock = appComponent.preferences.get()
      passSetupActivity.pinManager = appComponent.passcodeManager.get()
    }

    override fun injectCamera(cameraActivity: CameraActivity) {
        cameraActivity.colorHelper = createNetworkManager()
      cameraActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      cameraActivity.preferences = appComponent.messageDeduplicator.get()
      cameraActivity.navigator = appComponent.preferences.get()
      cameraActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      appComponent.storageManager.get()
      cameraActivity.jidUtils = appComponent.imageLoader.get()
      cameraActivity.fileService = JidUtils()
      appComponent.chatManager.get()
    }

    /**
     * Only the permission service is set. None of the base fields are assigned.
     */
    override fun injectLocation(locationActivity: LocationActivity) {
        locationActivity.permissionService = appComponent.imageLoader.get()
    }

    override fun injectCapture(captureActivity: CaptureActivity) {
        captureActivity.colorHelper = createNetworkManager()
      captureActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      captureActivity.preferences = appComponent.messageDeduplicator.get()
      captureActivity.navigator = appComponent.preferences.get()
      captureActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      captureActivity.permissionService = appComponent.imageLoader.get()
      captureActivity.peerHandlerService = appComponent.notificationHandler.get()
      captureActivity.peerConnectionHelper = appComponent.conversationStore.get()
      captureActivity.fileService = appComponent.chatManager.get()
    }

    override fun injectStatistics(statisticsActivity: StatisticsActivity) {
        statisticsActivity.colorHelper = createNetworkManager()
      statisticsActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      statisticsActivity.preferences = appComponent.messageDeduplicator.get()
      statisticsActivity.navigator = appComponent.preferences.get()
      statisticsActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      statisticsActivity.statsService = appComponent.createMessageRepository()
      statisticsActivity.contactService = appComponent.createAccountStore()
      statisticsActivity.attachmentService = AttachmentRepository()
    }

    /**
     * None of the base fields are set, only the file, repository and service fields below.
     */
    override fun injectSendFile(sendFileActivity: SendFileActivity) {
        sendFileActivity.fileService = appComponent.chatManager.get()
      sendFileActivity.contactRepository = appComponent.createAccountStore()
      sendFileActivity.groupRepository = appComponent.createSessionStore()
      sendFileActivity.groupChatService = appComponent.thumbnailStore.get()
      sendFileActivity.preferenceService = appComponent.preferences.get()
      sendFileActivity.outgoingVelvatorHandler = appComponent.messageDispatcher.get()
      sendFileActivity.messageRepository = appComponent.createMessageRepository()
    }

    override fun injectGroupInfo(groupInfoActivity: GroupInfoActivity) {
        groupInfoActivity.colorHelper = createNetworkManager()
      groupInfoActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      groupInfoActivity.preferences = appComponent.messageDeduplicator.get()
      groupInfoActivity.navigator = appComponent.preferences.get()
      groupInfoActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      groupInfoActivity.permissionService = appComponent.imageLoader.get()
      groupInfoActivity.groupLoading = appComponent.preferences.get()
      // The dialog is built with the component's activity, not from the activity passed in.
      val muteDurationDialog = MuteChatsDialog(activity)
      appComponent.fileCache.get()
      groupInfoActivity.muteDurationDialog = muteDurationDialog
      groupInfoActivity.muteService = appComponent.createMuteService()
      groupInfoActivity.sessionStore = appComponent.passcodeManager.get()
      groupInfoActivity.chatManager = appComponent.chatManager.get()
      groupInfoActivity.conferenceService = appComponent.localMediaCache.get()
      groupInfoActivity.groupRepository = appComponent.createSessionStore()
      groupInfoActivity.contactRepository = appComponent.createAccountStore()
      groupInfoActivity.callManager = appComponent.rosterSyncService.get()
      groupInfoActivity.messageRepository = appComponent.createMessageRepository()
      groupInfoActivity.analyticsTracker = appComponent.conversationManager.get()
      groupInfoActivity.groupMemberRepository = GroupMemberRepository()
    }

    /**
     * The base set of assignments. Most inject methods below begin with these same five fields in
     * this order, so a change here usually needs the same change in each of them.
     */
    override fun injectBase(baseActivity: BaseActivity) {
        baseActivity.colorHelper = createNetworkManager()
      baseActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      baseActivity.preferences = appComponent.messageDeduplicator.get()
      baseActivity.navigator = appComponent.preferences.get()
      baseActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
    }

    /**
     * Only the image loader is set. None of the base fields are assigned.
     */
    override fun injectIManage(iManageActivity: IManageActivity) {
        iManageActivity.imageLoader = appComponent.imageLoader.get()
    }

    override fun injectLauncher(launcherActivity: LauncherActivity) {
        launcherActivity.colorHelper = createNetworkManager()
      launcherActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      launcherActivity.preferences = appComponent.messageDeduplicator.get()
      launcherActivity.navigator = appComponent.preferences.get()
      launcherActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      launcherActivity.mailerService = appComponent.preferences.get()
      // A new JidUtils is created for each injection.
      launcherActivity.jidService = JidUtils()
      launcherActivity.accountService = appComponent.settingsManager.get()
      launcherActivity.passManager = appComponent.accountRegistry.get()
      launcherActivity.lockScreenTimeout = appComponent.tokenManager.get()
      launcherActivity.fileService = appComponent.chatManager.get()
      launcherActivity.broadcastMessageRepository = appComponent.createNotifier()
      launcherActivity.groupRepository = appComponent.createSessionStore()
    }

    override
      fun injectContactInfo(contactInfoActivity: ContactInfoActivity) {
        contactInfoActivity.colorHelper = createNetworkManager()
      contactInfoActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      contactInfoActivity.preferences = appComponent.messageDeduplicator.get()
      contactInfoActivity.navigator = appComponent.preferences.get()
      contactInfoActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      contactInfoActivity.resourceService = appComponent.messageSender.get()
      contactInfoActivity.permissionService = appComponent.accountManager.get()
      appComponent.fileStore.get()
      contactInfoActivity.prefUtils = appComponent.imageLoader.get()
      contactInfoActivity.timeService = appComponent.preferences.get()
      contactInfoActivity.relativeDateFormatter = appComponent.fileCache.get()
      // The dialog is built with the component's activity, not from the activity passed in.
      val muteDialog = MuteChatsDialog(activity)
      appComponent.fileCache.get()
      contactInfoActivity.muteDialog = muteDialog
      contactInfoActivity.muteService = appComponent.createMuteService()
      // Comes from provider 3, so the dialog is tied to this component's activity.
      contactInfoActivity.burnOptionsDialog = burnOptionsDialog.get()
      contactInfoActivity.contactRepository = appComponent.chatManager.get()
      contactInfoActivity.analyticsTracker = appComponent.conversationManager.get()
      contactInfoActivity.groupRepository = appComponent.olmSessionStore.get()
      contactInfoActivity.accountStore = appComponent.createAccountStore()
      contactInfoActivity.rosterSyncService = appComponent.rosterSyncService.get()
      contactInfoActivity.contactStore = appComponent.createMessageRepository()
      contactInfoActivity.contactStatusHolder = appComponent.createPolicy()
      // A new RosterCircleRepository is created for each injection.
      contactInfoActivity.rosterCircleRepository = RosterCircleRepository()
    }

    override fun injectMain(mainActivity: MainActivity) {
        mainActivity.colorHelper = createNetworkManager()
      mainActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      mainActivity.preferences = appComponent.messageDeduplicator.get()
      mainActivity.navigator = appComponent.preferences.get()
      mainActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      mainActivity.doNotDisturbService = appComponent.messageArchive.get()
      mainActivity.callRepository = appComponent.imageLoader.get()
      mainActivity.messageRepository = appComponent.createPolicy()
      mainActivity.broadcastMessageRepository = appComponent.createMessageRepository()
      mainActivity.messageNotifier = appComponent.createNotifier()
    }

    override
      /**
       * Only resourceService is assigned here. None of the base fields from injectBase are set.
       */
      fun injectSettings(settingsActivity: SettingsActivity) {
        settingsActivity.resourceService = appComponent.accountManager.get()
      appComponent.messageSender.get()
    }

    override fun injectSaltAuthenticator(saltAuthenticatorActivity:
        SaltAuthenticatorActivity) {
        appComponent.preferences.get()
    }

    override
      /**
       * None of the base fields are set, only the repositories and groupChatService.
       */
      fun injectForwardContactSelector(forwardContactActivity: ForwardContactSelectorActivity) {
        forwardContactActivity.groupRepository = appComponent.createSessionStore()
      forwardContactActivity.contactRepository = appComponent.createAccountStore()
      forwardContactActivity.messageRepository = appComponent.createMessageRepository()
      forwardContactActivity.groupChatService = appComponent.thumbnailStore.get()
    }

    override fun injectBackupIntro(backupIntroActivity: BackupIntroActivity) {
        backupIntroActivity.colorHelper = createNetworkManager()
      backupIntroActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      backupIntroActivity.preferences = appComponent.messageDeduplicator.get()
      backupIntroActivity.navigator = appComponent.preferences.get()
      backupIntroActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      backupIntroActivity.preferenceService = appComponent.preferences.get()
    }

    override
      /**
       * Same assignments as injectCall, plus olmSessionStore at the end.
       */
      fun injectConferenceCall(conferenceCallActivity: ConferenceCallActivity) {
        conferenceCallActivity.contactRepository = appComponent.createAccountStore()
      conferenceCallActivity.callActionButtonService = appComponent.mediaStorage.get()
      conferenceCallActivity.callService = appComponent.groupManager.get()
      conferenceCallActivity.callEventBus = appComponent.contactStore.get()
      conferenceCallActivity.videoCaptureService = appComponent.notificationBuilder.get()
      conferenceCallActivity.videoContextService = appComponent.notificationChannels.get()
      conferenceCallActivity.webRtcCallService = appComponent.notificationPoster.get()
      conferenceCallActivity.peerConnectionHelper = appComponent.conversationStore.get()
      conferenceCallActivity.peerHandlerService = appComponent.notificationHandler.get()
      conferenceCallActivity.lockScreenPauseService = appComponent.tokenStore.get()
      conferenceCallActivity.callSoundEffectService = appComponent.groupStore.get()
      conferenceCallActivity.getCallActionButtonService = appComponent.imageLoader.get()
      conferenceCallActivity.fileService = appComponent.preferences.get()
      conferenceCallActivity.callActionButtonStates = appComponent.mediaCache.get()
      conferenceCallActivity.olmSessionStore = appComponent.olmSessionStore.get()
    }

    override
      fun injectNewBroadcastPost(newBroadcastPostActivity: NewBroadcastPostActivity) {
        newBroadcastPostActivity.colorHelper = createNetworkManager()
      newBroadcastPostActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      newBroadcastPostActivity.preferences = appComponent.messageDeduplicator.get()
      newBroadcastPostActivity.navigator = appComponent.preferences.get()
      newBroadcastPostActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      newBroadcastPostActivity.permissionService = appComponent.imageLoader.get()
      PDFPreviewProvider()
      newBroadcastPostActivity.fileService = appComponent.chatManager.get()
      // A new AttachmentRepository is created for each injection.
      newBroadcastPostActivity.attachmentRepository = AttachmentRepository()
      newBroadcastPostActivity.groupRepository = appComponent.createSessionStore()
      newBroadcastPostActivity.broadcastMessageService = appComponent.cacheStore.get()
    }

    override fun injectRestoreBackup(restoreBackupActivity: RestoreBackupActivity) {
        restoreBackupActivity.colorHelper = createNetworkManager()
      restoreBackupActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      restoreBackupActivity.preferences = appComponent.messageDeduplicator.get()
      restoreBackupActivity.navigator = appComponent.preferences.get()
      restoreBackupActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      // Beyond the base fields, the only extra dependency is the backup signer.
      restoreBackupActivity.backupSigner = appComponent.backupSigner.get()
    }

    override
      /**
       * The common conversation wiring. injectSingleConversation and injectGroupConversation
       * repeat it and add their own fields after the notifyHelper line.
       */
      fun injectGroupConversationBase(groupConversationBase: AbstractConversationActivity) {
        groupConversationBase.colorHelper = createNetworkManager()
      groupConversationBase.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      groupConversationBase.preferences = appComponent.messageDeduplicator.get()
      groupConversationBase.navigator = appComponent.preferences.get()
      groupConversationBase.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      groupConversationBase.replyService = appComponent.storageManager.get()
      groupConversationBase.permissionService = appComponent.imageLoader.get()
      groupConversationBase.fileService = appComponent.messageSender.get()
      groupConversationBase.jidUtils = appComponent.chatManager.get()
      groupConversationBase.exportUtils = JidUtils()
      groupConversationBase.conversationAudioProgressListener =
          createContactRepository()
      groupConversationBase.audioPreviewProgressListener = activityModule.audioPlayer.get()
      groupConversationBase.pdfPreviewProvider = activityModule.audioPreviewPlayer.get()
      PDFPreviewProvider()
      appComponent.messageDispatcher.get()
      groupConversationBase.conversationAdapter = mainScope.get()
      groupConversationBase.messageInfoService = audioMessageBase.get()
      groupConversationBase.messageRepository = appComponent.timeProvider.get()
      groupConversationBase.contactRepository = appComponent.createMessageRepository()
      groupConversationBase.textUtilsService = appComponent.createAccountStore()
      groupConversationBase.groupMemberRepository = appComponent.attachmentUploader.get()
      appComponent.olmSessionStore.get()
      groupConversationBase.confirmBurnMessageDialog = GroupMemberRepository()
      groupConversationBase.notifier = appComponent.createNotifier()
      groupConversationBase.clockService = notifyHelper.get()
    }

    override
      /**
       * A subset of injectMediaFeed: no messageDeduplicator or sessionStore.
       */
      fun injectMediaFeedFlow(mediaFeedFlowActivity: MediaFeedFlowActivity) {
        mediaFeedFlowActivity.chatManager = appComponent.chatManager.get()
       mediaFeedFlowActivity.olmSessionStore = appComponent.olmSessionStore.get()
       mediaFeedFlowActivity.accountStore = appComponent.createAccountStore()
      mediaFeedFlowActivity.messageRepository = appComponent.createMessageRepository()
      mediaFeedFlowActivity.thumbnailStore = appComponent.thumbnailStore.get()
    }

    override
      /**
       * The conversation wiring of injectGroupConversationBase, plus the message helper build,
       * groupRepositoryProvider and groupMembers.
       */
      fun injectGroupConversation(abstractConvBase: GroupConversationActivity) {
        abstractConvBase.colorHelper = createNetworkManager()
      abstractConvBase.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      abstractConvBase.preferences = appComponent.messageDeduplicator.get()
      abstractConvBase.navigator = appComponent.preferences.get()
      abstractConvBase.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      abstractConvBase.replyService = appComponent.storageManager.get()
      abstractConvBase.permissionService = appComponent.imageLoader.get()
      abstractConvBase.fileService = appComponent.messageSender.get()
      abstractConvBase.jidUtils = appComponent.chatManager.get()
      abstractConvBase.exportUtils = JidUtils()
      abstractConvBase.conversationAudioProgressListener =
          createContactRepository()
      abstractConvBase.audioPreviewProgressListener = activityModule.audioPlayer.get()
      abstractConvBase.pdfPreviewProvider = activityModule.audioPreviewPlayer.get()
      PDFPreviewProvider()
      appComponent.messageDispatcher.get()
      abstractConvBase.conversationAdapter = mainScope.get()
      abstractConvBase.messageInfoService = audioMessageBase.get()
      abstractConvBase.messageRepository = appComponent.timeProvider.get()
      abstractConvBase.contactRepository = appComponent.createMessageRepository()
      abstractConvBase.textUtilsService = appComponent.createAccountStore()
      abstractConvBase.groupMemberRepository = appComponent.attachmentUploader.get()
      appComponent.olmSessionStore.get()
      abstractConvBase.confirmBurnMessageDialog = GroupMemberRepository()
      abstractConvBase.notifier = appComponent.createNotifier()
      abstractConvBase.clockService = notifyHelper.get()
      AppComponent.buildMessageHelper(appComponent)
      appComponent.clockService.get()
      abstractConvBase.groupRepositoryProvider = appComponent.localMediaCache.get()
      abstractConvBase.groupMembers = appComponent.createSessionStore()
    }

    /**
     * Same wiring as injectFindMessageById apart from the field that receives the account manager.
     */
    override fun injectMessageInfo(messageInfoActivity: MessageInfoActivity) {
        messageInfoActivity.colorHelper = createNetworkManager()
      messageInfoActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      messageInfoActivity.preferences = appComponent.messageDeduplicator.get()
      messageInfoActivity.navigator = appComponent.preferences.get()
      messageInfoActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      AppComponent.buildMessageHelper(appComponent)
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
       * The device info comes from createAccountManager, which builds a new AccountManager for
       * this activity.
       */
      fun injectDeveloperSettings(devSettingsActivity: DeveloperSettingsActivity) {
        devSettingsActivity.colorHelper = createNetworkManager()
      devSettingsActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
     devSettingsActivity.preferences = appComponent.messageDeduplicator.get()
      devSettingsActivity.navigator = appComponent.preferences.get()
      devSettingsActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
  devSettingsActivity.settings = appComponent.conversationStore.get()
      devSettingsActivity.loggingService = appComponent.loggingService.get()
      devSettingsActivity.permissionService = appComponent.imageLoader.get()
      createSettingsManager()
      devSettingsActivity.deviceInfo = createAccountManager()
    }

    override
      /**
       * Sets nothing, like injectEmpty.
       */
      fun injectNothing() {
    }

    override
      fun injectContactSelector(contactSelectActivity: ContactSelectorActivity) {
        contactSelectActivity.colorHelper = createNetworkManager()
      contactSelectActivity.appDataHolder = appComponent.tokenStore.get()
     appComponent.messageSender.get()
      contactSelectActivity.preferences = appComponent.messageDeduplicator.get()
      contactSelectActivity.navigator = appComponent.preferences.get()
      contactSelectActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      contactSelectActivity.permissionService = appComponent.imageLoader.get()
      contactSelectActivity.contactStatusHolder = appComponent.localMediaCache.get()
    }

    override
      fun injectBroadcastInfo(broadcastInfoActivity: BroadcastInfoActivity) {
        broadcastInfoActivity.colorHelper = createNetworkManager()
      broadcastInfoActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      broadcastInfoActivity.preferences = appComponent.messageDeduplicator.get()
      broadcastInfoActivity.navigator = appComponent.preferences.get()
      broadcastInfoActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      broadcastInfoActivity.fileService = appComponent.chatManager.get()
      // A new AttachmentRepository is created for each injection.
      broadcastInfoActivity.attachmentRepository = AttachmentRepository()
      broadcastInfoActivity.groupRepository = appComponent.createSessionStore()
      broadcastInfoActivity.broadcastMessageService = appComponent.cacheStore.get()
    }

    override
      /**
       * Each call returns a new factory provider that keeps this component, so it can reach the
       * activity-scoped providers.
       */
      fun createViewModelFactory(): ViewModelFactoryProvider =
      ViewModelFactoryProvider(appComponent, activityModule, self)

    override
      fun injectLockScreen(lockScreenActivity: LockScreenActivity) {
        lockScreenActivity.colorHelper = createNetworkManager()
      lockScreenActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      lockScreenActivity.preferences = appComponent.messageDeduplicator.get()
      lockScreenActivity.navigator = appComponent.preferences.get()
      lockScreenActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      // Beyond the base fields, sets the report handler, message archive and image loader.
      lockScreenActivity.reportHandler = appComponent.reportHandler.get()
      appComponent.deviceService.get()
      lockScreenActivity.messageArchive = appComponent.messageArchive.get()
      lockScreenActivity.imageLoader = appComponent.imageLoader.get()
    }

    /**
     * Returns a new FontSizeDialog bound to the component's activity on each call.
     */
    fun createSettingsManager(): FontSizeDialog =
        FontSizeDialog(activity, appComponent.preferences.get())

    /**
     * Each call builds a new AccountManager with a new GroupMemberRepository. Callers do not share
     * one instance.
     */
    fun createAccountManager(): AccountManager = AccountManager(
       appComponent.preferences.get(), appComponent.createMessageRepository(),
      appComponent.createAccountStore(), appComponent.createSessionStore(),
      GroupMemberRepository(), appComponent.dbHelper.get())

    /**
     * Returns a new GroupManager tied to the component's activity on each call.
     */
    fun createGroupManager(): GroupManager =
        GroupManager(activity, appComponent.accountManager.get())

    /**
     * Returns a new AttachmentExporter on each call, wrapping the app-level chat manager.
     */
    fun createContactRepository(): AttachmentExporter =
        AttachmentExporter(appComponent.chatManager.get())

    /**
     * Returns a new ThemeResolver on every call, so each activity injected here gets its own
     * instance.
     */
    fun createNetworkManager(): ThemeResolver = ThemeResolver(appComponent.conversationStore.get(),
        appComponent.notificationHandler.get())

    override fun createViewModelMap(): ze.a_2.c_2 {
       // These names, together with the six keys set below, run in order of simple class name. New
       // names should keep that order, and the counts in the arraycopy and the set size must
       // change with them.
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
        j5.q_2.m
        // 32 view model keys: these six first, then the 26 above
        val keys = arrayOfNulls<Any>(32)
        keys[0] = "com.fenvotor.saltim.conversation.viewmodel.AbstractConversationActivityViewModel"
        keys[1] = "com.fenvotor.saltim.ui.favourites.viewmodel.AddFavouritesViewModel"
        keys[2] = "com.fenvotor.saltim.ui.viewmodel.BroadcastChannelActivityViewModel"
        keys[3] = "com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel"
        keys[4] = "com.fenvotor.saltim.calls.ui.viewmodel.CallDetailActivityViewModel"
        keys[5] = "com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel"
        // Copies all 26 names from viewModels into slots 6 to 31, so 6 + 26 = 32 fills every slot.
        // If viewModels gains a name without raising 26 and 32, the last name is dropped. If it
        // loses one, arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(viewModels, 0, keys, 6, 26)
        // The 32 passed here must match the array length above, or the set is built from a
        // different number of keys than were filled.
        val keySet = j5.q_2.s(32, keys)
        // Unlike the factory providers, ViewModelBuilder gets no reference to this component, only
        // the app component and module.
        return ze.a_2.c_2(keySet, ViewModelBuilder(appComponent, activityModule))
    }

    override
      /**
       * Each call returns a new provider holding this component, like createViewModelFactory.
       */
      fun createMessageFactory(): MessageFactoryProvider =
        MessageFactoryProvider(appComponent, activityModule, self)

    /**
     * The edit-avatar dialog is a new GroupManager tied to this component's activity.
     */
    override fun injectCreateGroup(createGroupActivity: CreateGroupActivity) {
        createGroupActivity.colorHelper = createNetworkManager()
      createGroupActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      createGroupActivity.preferences = appComponent.messageDeduplicator.get()
      createGroupActivity.navigator = appComponent.preferences.get()
      createGroupActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      createGroupActivity.editAvatarDialog = createGroupManager()
      createGroupActivity.fileService = appComponent.chatManager.get()
      createGroupActivity.permissionService = appComponent.imageLoader.get()
      createGroupActivity.loadingController = appComponent.tokenStore.get()
      createGroupActivity.contactRepository = appComponent.createAccountStore()
    }

    override fun injectViewPdf(viewPdfActivity: ViewPDFActivity) {
        viewPdfActivity.colorHelper = createNetworkManager()
      viewPdfActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      viewPdfActivity.preferences = appComponent.messageDeduplicator.get()
      viewPdfActivity.navigator = appComponent.preferences.get()
      viewPdfActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      viewPdfActivity.fileService = appComponent.chatManager.get()
      // A new AttachmentRepository is created for each injection.
      viewPdfActivity.attachmentRepository = AttachmentRepository()
    }

    override
      fun injectBroadcastChannel(
        broadcastChannelActivity: BroadcastChannelActivity
    ) {
        broadcastChannelActivity.colorHelper = createNetworkManager()
      broadcastChannelActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      broadcastChannelActivity.preferences = appComponent.messageDeduplicator.get()
      broadcastChannelActivity.navigator = appComponent.preferences.get()
      broadcastChannelActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      broadcastChannelActivity.fileService = appComponent.chatManager.get()
      broadcastChannelActivity.groupRepository = appComponent.createSessionStore()
      // A new AttachmentRepository is created for each injection.
      broadcastChannelActivity.attachmentRepository = AttachmentRepository()
      broadcastChannelActivity.broadcastMessageService = appComponent.cacheStore.get()
    }

    /**
     * Same assignments as injectConferenceCall, without olmSessionStore.
     */
    override fun injectCall(callActivity: CallActivity) {
        callActivity.contactRepository = appComponent.createAccountStore()
      callActivity.callActionButtonService = appComponent.mediaStorage.get()
      callActivity.callService = appComponent.groupManager.get()
      callActivity.callEventBus = appComponent.contactStore.get()
      callActivity.videoCaptureService = appComponent.notificationBuilder.get()
      callActivity.videoContextService = appComponent.notificationChannels.get()
      callActivity.webRtcCallService = appComponent.notificationPoster.get()
      callActivity.peerConnectionHelper = appComponent.conversationStore.get()
      callActivity.peerHandlerService = appComponent.notificationHandler.get()
      callActivity.lockScreenPauseService = appComponent.tokenStore.get()
      callActivity.callSoundEffectService = appComponent.groupStore.get()
      callActivity.getCallActionButtonService = appComponent.imageLoader.get()
      callActivity.fileService = appComponent.preferences.get()
      callActivity.callActionButtonStates = appComponent.mediaCache.get()
    }

    override fun injectViewImage(viewImageActivity: ViewImageActivity) {
        viewImageActivity.colorHelper = createNetworkManager()
      viewImageActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      viewImageActivity.preferences = appComponent.messageDeduplicator.get()
      viewImageActivity.navigator = appComponent.preferences.get()
      viewImageActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
    }

    override
      /**
       * The group manager is a new GroupManager tied to this component's activity.
       */
      fun injectEditGroup(editGroupActivity: EditGroupActivity) {
        editGroupActivity.colorHelper = createNetworkManager()
      editGroupActivity.appDataHolder = appComponent.tokenStore.get()
      appComponent.messageSender.get()
      editGroupActivity.preferences = appComponent.messageDeduplicator.get()
      editGroupActivity.navigator = appComponent.preferences.get()
      editGroupActivity.sessionManager = appComponent.navigator.get()
      appComponent.sessionManager.get()
      editGroupActivity.groupManager = createGroupManager()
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
    ) : jf.a_2<T> {
        /**
         * The cast holds only while each field below asks for the id whose branch builds its
         * declared type. For example, audioMessageBase must use id 1 and autoLockDialog id 10.
         * Because of erasure, a wrong id fails with ClassCastException where the value is used,
         * not here.
         */
        @Suppress("UNCHECKED_CAST")
        override
          /**
           * Each call to get builds a new object for the branch chosen by providerId. Ids 0 to 10
           * are the ones the fields of ActivityComponentImpl pass in.
           */
          fun get(): T = when (providerId) {
                0 ->
                  MainScope() as T
                1 -> {
      val activity = parentComponent.activity
      val audioPlayer = module.audioPlayer.get()
       val permissionChecker = appComponent.imageLoader.get()
                    val clockService = appComponent.clockService.get()
                    val messageHelper = AppComponent.buildMessageHelper(appComponent)
                    // The activity is a constructor argument, so this object should not be kept
                    // beyond the activity's life.
                    val instance = AudioMessageBase(activity, audioPlayer, permissionChecker, clockService,
                     messageHelper)
                    instance.fileCache = appComponent.fileCache.get()
                    // Takes its scope from the component's own mainScope provider rather than
                    // building one here.
                    instance.scope = parentComponent.mainScope.get()
                    instance.fileStore = appComponent.fileStore.get()
                    instance.preferences = appComponent.preferences.get()
                    instance.chatManager = appComponent.chatManager.get()
                    instance.olmSessionStore = appComponent.olmSessionStore.get()
        instance.messageRepository = appComponent.createMessageRepository()
       instance.attachmentUploader = appComponent.attachmentUploader.get()
      instance.sessionStore = appComponent.createSessionStore()
     instance.groupMemberRepository = GroupMemberRepository()
    instance.accountStore = appComponent.createAccountStore()
                    instance as T
}
// Built with the component's activity and the app-level account manager.
2 ->
  NotifyHelper(parentComponent.activity, appComponent.accountManager.get()
    ) as T
// Built with the component's activity, so it is tied to that activity's life.
3 -> BurnOptionsDialog(parentComponent.activity,
          appComponent.clock.get(), appComponent.conversationManager.get()) as T
           // Each call creates new OlmSessionRecordRepository and GroupMemberRepository instances
           // for this adapter.
           4 ->
            MessageInfoAdapter(parentComponent.activity, appComponent.preferences.get(),
             OlmSessionRecordRepository(), GroupMemberRepository()) as T
                        // Same construction and field wiring as branch 1, but the instance is an
                        // AudioMessageAdapter.
                        5  -> {
                val activity = parentComponent.activity
        val audioPlayer = module.audioPlayer.get()
        val permissionChecker = appComponent.imageLoader.get()
      val clockService = appComponent.clockService.get()
                        val messageHelper = AppComponent.buildMessageHelper(appComponent)
        // AudioMessageAdapter is typed as AudioMessageBase here so that the same field assignments
        // as in branch 1 apply. Keep the two branches' assignments in step.
        val instance: AudioMessageBase = AudioMessageAdapter(activity, audioPlayer, permissionChecker, clockService, messageHelper)
        instance.fileCache = appComponent.fileCache.get()
                        instance.scope = parentComponent.mainScope.get()
                        instance.fileStore = appComponent.fileStore.get()
                        instance.preferences = appComponent.preferences.get()
                        instance.chatManager = appComponent.chatManager.get()
                        instance.olmSessionStore = appComponent.olmSessionStore.get()
       instance.messageRepository = appComponent.createMessageRepository()
        instance.attachmentUploader = appComponent.attachmentUploader.get()
       instance.sessionStore = appComponent.createSessionStore()
        instance.groupMemberRepository = GroupMemberRepository()
        instance.accountStore = appComponent.createAccountStore()
                      instance as T
}
           6 ->
            CallListAdapter(parentComponent.activity, appComponent.fileCache.get(),
              appComponent.olmSessionStore.get(), appComponent.createDataSource(),
              appComponent.createAccountStore()) as T
                        // Takes the activity first, followed by twelve app-level values in fixed
                        // constructor order.
                        7  ->
                ConversationAdapter(parentComponent.activity, appComponent.createMessageRepository(),
                 appComponent.preferences.get(), appComponent.fileCache.get(),
                 appComponent.accountManager.get(), appComponent.createAccountStore(),
                  appComponent.chatManager.get(), appComponent.olmSessionStore.get(),
                  appComponent.attachmentUploader.get(), appComponent.attachmentStore.get(),
                   appComponent.createSessionStore(), GroupMemberRepository(),
                   appComponent.thumbnailStore.get()) as T
            // Arguments are positional and the activity is the eighth, not the first. Reordering
            // them changes which value goes where.
            8  ->
              BroadcastMessageAdapter(appComponent.createNotifier(), appComponent.cacheStore.get(),
               appComponent.createMessageRepository(), appComponent.preferences.get(),
                appComponent.fileCache.get(), appComponent.accountManager.get(),
                appComponent.createAccountStore(), parentComponent.activity,
                 appComponent.chatManager.get(), appComponent.olmSessionStore.get(),
                 appComponent.attachmentUploader.get(), appComponent.attachmentStore.get(),
                 appComponent.createSessionStore(), AttachmentRepository(),
                 GroupMemberRepository(), appComponent.thumbnailStore.get()) as
                  T
       // Takes the activity first, followed by four app-level values.
       9  ->
        BurnLogsDependencies(parentComponent.activity, appComponent.userManager.get(),
                 appComponent.preferences.get(), appComponent.conversationManager.get(),
                      appComponent.createPolicy()) as T
         // Built with the component's activity, the account manager and the preferences.
         10 ->
          AutoLockDialog(parentComponent.activity, appComponent.accountManager.get(),
                 appComponent.preferences.get()) as T
                else ->
                  throw AssertionError(providerId)
            }
    }
}
