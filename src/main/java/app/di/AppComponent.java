/*
 * Builds the application-wide object graph by hand. The constructor stores one Provider per
 * binding, each created from this component and an integer id. SwitchingProvider.get maps an id to
 * a constructor call and fetches that call's arguments back through this component's provider
 * fields and factory methods. Helpers such as messageRepository(), contactRepository(),
 * groupRepository() and callRepository() are plain methods that construct new objects on every
 * call, so one service can hold several separate copies of one repository type. injectMembers
 * fills the application's fields from both sources and installs a WorkManager factory keyed by
 * worker class name, and the two builder methods hand this component to child components.
 */
package app.di;

import android.content.Context;

import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import app.account.CloudMessagingHolder;
import app.adapters.ChatMessageAdapter;
import app.adapters.MessageRepositoryAdapter;
import broker.BrokerService;
import app.appsettings.AppSettingsRemoteDataSource;
import app.appsettings.AppSettingsRepository;
import app.events.EventBusService;
import app.avatars.data.AvatarRemoteDataSource;
import app.backup.BackupMessageSerializer;
import app.backup.BackupScheduler;
import app.backup.BackupWriter;
import app.backup.ProgressReporter;
import app.backup.RestoreImporter;
import app.backup.RestoreManager;
import app.backup.RestoreReader;
import app.broadcast.BroadcastMessageService;
import app.burn.MessageBurner;
import app.call.CallAudioManager;
import app.calls.AttachmentRepository;
import app.calls.BroadcastRepository;
import app.calls.ConferenceParticipantHelper;
import app.calls.ContactRepository;
import app.calls.GroupMemberRepository;
import app.calls.GroupRepository;
import app.calls.ReceiptRepository;
import app.calls.RosterCircleRepository;
import app.calls.signaling.CallManager2;
import app.calls2.CallActionButtons;
import app.calls2.CallableContactPairs;
import app.calls2.CandidateStatsReport;
import app.calls2.RoomListLoader;
import app.callstate.CallStateStore;
import app.callstate.MessageStore;
import app.chat.GroupSession;
import app.chat.MessageHandler;
import app.chat.MessageDeps;
import app.chat.MessageProcessor;
import app.chat.AutoDeleteFilter;
import app.chat.XmppConnectionService;
import app.chat2.ChatBackupExporter;
import app.chat2.DateFormatter;
import app.conversations.ConversationRepository;
import app.delivery.DeliveryStore;
import app.device.ConnectivityProvider;
import app.device.DeviceInfoProvider;
import app.device.DeviceService;
import app.device.PreferenceService;
import app.device.SystemInfo;
import app.diagnostics.CrashReportSummary;
import app.diagnostics.DiagnosticsScopeHolder;
import app.dialogs.ContactDialogOwner;
import app.export.ChatExporter;
import app.export.IManageService;
import app.files.ChannelStore;
import app.files.DependencyInjector;
import app.files.FileService;
import app.files.HandleProvider;
import app.files.MediaHelper;
import app.files.TextUtilsService;
import app.groupchat.RecipientResolver;
import app.groups.GroupStore;
import app.velvator.IncomingMessageListener;
import app.velvator.IncomingMessageStatusHandler;
import app.velvator.VelvatorMessageHandlers;
import app.velvator.IncomingStanzaProcessor;
import app.velvator.IncomingMessageHandler;
import app.velvator.OutgoingVelvatorHandler;
import app.lastactive.LastActiveService;
import app.lastactive.LastActiveStore;
import app.lifecycle.AutoLockLifecycleCallbacks;
import app.lockscreen.LockScreenAutoLockTimeoutService;
import app.lockscreen.LockScreenPauseService;
import app.logging.LogTreeProvider;
import app.logging.LogTreeSetup;
import app.media.AvatarLoader;
import app.media.CameraSettings;
import app.media.ImageCache;
import app.media.ImageStore;
import app.util3.JidUtils;
import app.messaging2.DatabaseHolder;
import app.messages.MessageRepository;
import app.messaging.ComplianceEncryptionService;
import app.messaging.MessageEncryptor;
import app.messaging.MessageSender;
import app.messaging.MpopService;
import app.messaging.OlmEncryptor;
import app.messaging.OlmSessionRepositoryHolder;
import app.messaging.sync.CloudMessagingHandler;
import app.mpop.MPopRemoteDataSource;
import app.mpop2.MPopRepository;
import app.mute.MuteService;
import app.network.ManageRemoteDataSource;
import app.network2.AuthHeaderInterceptor;
import app.notification.service.NotificationEnvironment;
import app.notification.service.NotificationService;
import app.providers.ProviderFactory;
import app.receipts.ReceiptDeleter;
import app.receipts.ReceiptDeliveryLookup;
import app.receipts.ReceiptHolder;
import receipt.ReceiptSyncHolder;
import app.ixrolix.IxrolixService;
import app.reports.ReportLoader;
import app.resources.ResourceService;
import app.saltaccount.SaltAccountService;
import app.scope.IoScope;
import app.scope.AppIOScope;
import app.security.BiometricHelper;
import app.unsent.UnsentStanzaStore;
import app.system.ContextHolder;
import app.system.SystemServiceHolder;
import app.ui.datetime.ConversationSettings;
import app.ui.datetime.RelativeDateFormatter;
import app.upgrade.UpgradeChecker;
import app.voip.call.CallStateFlags;
import app.voip.call.CallStateHelper;
import app.voip.call.HoldTonePlayer;
import callservices.CallStatsLoggerService;
import callservices.MingleMessageService;
import peerhandler.PeerHandlerService;
import callservices.VideoCaptureService;
import app.webrtc.VideoContextService;
import callservices.WebRtcCallService;
import app.wrapper.ServiceWrapper;
import app.xmpp.groupupdate.GroupCallNotifier;
import app.xmpp.groupupdate.GroupMessageBuilder;
import app.xmpp.groupupdate.GroupRecipientLookup;
import app.xmpp.groupupdate.GroupUpdateHandler;
import app.xmpp.groupupdate.IncomingErrorHandler;
import app.xmpp.groupupdate.IncomingGroupUpdateHandler;
import app.xmpp.groupupdate.JidResolver;
import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.api.datasource.RemoteDataSource;
import com.fenvotor.saltim.api.di.ApiModule_GetAppSettingsApiFactory;
import com.fenvotor.saltim.api.di.ApiModule_GetIManageApiFactory;
import com.fenvotor.saltim.api.di.ApiModule_GetLastActiveAPIFactory;
import com.fenvotor.saltim.api.di.ApiModule_GetMPopApiFactory;
import com.fenvotor.saltim.api.di.ApiModule_GetOlmApiFactory;
import com.fenvotor.saltim.api.di.ApiModule_GetProfileApiFactory;
import com.fenvotor.saltim.api.di.ApiModule_GetRosterApiFactory;
import com.fenvotor.saltim.api.di.IManageModule;
import com.fenvotor.saltim.api.di.IManageModule_GetClientFactory;
import com.fenvotor.saltim.api.di.IManageModule_GetRetrofitClientFactory;
import com.fenvotor.saltim.api.di.IManageModule_ProvideIManageAccessTokenInterceptorFactory;
import com.fenvotor.saltim.api.di.RetrofitModule_GetClientFactory;
import com.fenvotor.saltim.api.di.RetrofitModule_GetRetrofitClientFactory;
import com.fenvotor.saltim.api.di.RetrofitModule_ProvideHawkHeaderInterceptorFactory;
import com.fenvotor.saltim.api.di.RetrofitModule_ProvideUserAgentInterceptorFactory;
import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor;
import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor;
import com.fenvotor.saltim.api.service.DeliveryNotifierService;
import com.fenvotor.saltim.api.service.HelloService;
import com.fenvotor.saltim.api.service.NotificationRaisedNotifierService;
import com.fenvotor.saltim.api.service.SyncTokenService;
import com.fenvotor.saltim.api.verify.VerifyService;
import com.fenvotor.saltim.attachments.service.AttachmentService;
import com.fenvotor.saltim.attachments.service.PDFPreviewProvider;
import com.fenvotor.saltim.olm.api.OlmNetworkUtils;
import com.fenvotor.saltim.olm.api.OlmPreKeyManager;
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository;
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository;
import com.fenvotor.saltim.olm.network.OlmRemoteDataSource;
import com.fenvotor.saltim.olm.repository.OlmRepository;
import com.fenvotor.saltim.olm.service.OlmPubSubService;
import com.fenvotor.saltim.olm.service.OlmService;
import com.fenvotor.saltim.roster.service.RosterService;

import net.ixrino.ConnectivityMonitor;
import net.ixrino.TimeoutDisconnectManager;
import notify.dnd.DndAccessChecker;
import permission.PermissionChecker;
import retrofit2.Retrofit;

public final class AppComponent extends ComponentBase {
  /**
   * Self reference handed to the child-component builders in retainedComponentBuilder() and
   * serviceComponentBuilder().
   */
  public final AppComponent component = this;

  /**
   * Sole source of the application Context. applicationContext() asks this module again on each
   * call, and nothing on the component caches the result.
   */
  public final ApplicationContextModule applicationModule;

  /**
   * Passed as the receiver to the IManageModule factory calls in cases 115 and 116, which build
   * the second Retrofit client and its access-token interceptor.
   */
  public final IManageModule iManageModule;

  /**
   * Id 1, a ResourceService over the application context. DeviceService, RelativeDateFormatter,
   * PeerHandlerService, NotificationService, ContactRepository, DateFormatter, BiometricHelper and
   * VerifyService read it.
   */
  public Provider<ResourceService> accountManager;

  /**
   * Id 2, a ReportLoader built with no arguments. It feeds DeviceService and the application's
   * reportLoader field.
   */
  public Provider<ReportLoader> keyStore;

  /**
   * Id 4, an AppIOScope built with no arguments. Many services take it, including
   * PreferenceService, DeviceService, NotificationService and the Olm message handlers.
   */
  public Provider<AppIOScope> dbHelper;

  public Provider<DeviceInfoProvider> deviceInfo;

  /**
   * Id 3, the PreferenceService read by most bindings in this graph. It is itself built from the
   * context, dbHelper (id 4) and deviceInfo (id 5).
   */
  public Provider<PreferenceService> preferences;

  /**
   * Id 6, a ConnectivityProvider read only by DeviceService. The connectivityMonitor() accessor
   * does not return this object; it returns presenceCache instead.
   */
  public Provider<ConnectivityProvider> connectivityMonitor;

  public Provider<SystemInfo> systemInfo;

  public Provider<CameraSettings> storageManager;

  public Provider<XmppConnectionService> sessionManager;

  public Provider<FileService> chatManager;

  public Provider<DeviceService> settingsManager;

  public Provider<VideoContextService> notificationChannels;

  public Provider<WebRtcCallService> notificationPoster;

  public Provider<VideoCaptureService> notificationBuilder;

  public Provider<MingleMessageService> notificationStore;

  public Provider<ConversationSettings> fileStore;

  public Provider<RelativeDateFormatter> fileCache;

  public Provider<CandidateStatsReport> mediaCache;

  public Provider<CallStatsLoggerService> badgeManager;

  public Provider<CallStateStore> contactStore;

  public Provider<HoldTonePlayer> groupStore;

  public Provider<MessageStore> rosterStore;

  public Provider<CallStateFlags> groupManager;

  public Provider<LockScreenPauseService> tokenStore;

  public Provider<AddHawkInterceptor> hawkInterceptor;

  public Provider<UserAgentInterceptor> userAgentInterceptor;

  /**
   * Id 31, the shared Retrofit instance with the hawk and user-agent interceptors. The MPop, Olm,
   * app-settings, roster, last-active and profile APIs are built on it in cases 30, 59, 80, 81,
   * 112 and 113.
   */
  public Provider<Retrofit> okHttpClient;

  public Provider<MPopRemoteDataSource> mPopService;

  public Provider<IoScope> httpConfig;

  public Provider<ContactDialogOwner> messageSender;

  public Provider<DndAccessChecker> messageArchive;

  public Provider<PermissionChecker> imageLoader;

  public Provider<CallAudioManager> avatarStore;

  /**
   * Id 36, an EventBusService with no constructor arguments. It is passed to update handlers,
   * repositories and upgrade checks.
   */
  public Provider<EventBusService> clock;

  public Provider<NotificationRaisedNotifierService> notificationNotifier;

  /**
   * Id 40, an MpopService built over preferences and a fresh groupRepository(). mpopService()
   * returns this provider's result, and many repositories and handlers also take it.
   */
  public Provider<MpopService> olmSessionStore;

  public Provider<HandleProvider> attachmentStore;

  public Provider<MediaHelper> attachmentRecordStore;

  public Provider<TextUtilsService> attachmentUploader;

  public Provider<BroadcastMessageService> cacheStore;

  public Provider<NotificationService> notificationService;

  public Provider<OlmService> olmService;

  public Provider<OlmNetworkUtils> olmNetwork;

  public Provider<MessageEncryptor> olmSessionSync;

  public Provider<AttachmentService> attachmentService;

  public Provider<RecipientResolver> thumbnailStore;

  public Provider<MessageSender> olmMessageManager;

  public Provider<PeerHandlerService> notificationHandler;

  /**
   * Id 11, the signalling CallManager2. Case 11 fills four of its fields after construction, and
   * callManager() and injectMembers read it.
   */
  public Provider<CallManager2> conversationStore;

  public Provider<TimeoutDisconnectManager> presenceStore;

  public Provider<DiagnosticsScopeHolder> deviceStore;

  public Provider<CrashReportSummary> deviceManager;

  public Provider<LogTreeProvider> userStore;

  public Provider<SaltAccountService> saltAccountStore;

  public Provider<LogTreeSetup> userManager;

  public Provider<LockScreenAutoLockTimeoutService> tokenManager;

  public Provider<AutoLockLifecycleCallbacks> fileSyncManager;

  public Provider<OlmRemoteDataSource> olmRemoteSource;

  public Provider<OlmPubSubService> olmPubSub;

  public Provider<OutgoingVelvatorHandler> messageDispatcher;

  public Provider<MessageProcessor> sessionService;

  public Provider<app.chat.MessageSender> presenceService;

  public Provider<DeliveryNotifierService> deliveryNotifier;

  public Provider<DeliveryStore> deliveryStore;

  /**
   * Id 64, wrapped by SingleCheck. The first get() builds an AvailabilityWorkerFactory and later
   * calls return the cached instance, which injectMembers places in the worker map.
   */
  public Provider<Object> availabilityWorkerProvider;

  public Provider<BackupMessageSerializer> backupStore;

  public Provider<ProgressReporter> backupGenerator;

  public Provider<BackupWriter> backupSource;

  public Provider<BackupScheduler> backupManagerProvider;

  public Provider<Object> backupWorkerProvider;

  public Provider<Object> videoThumbnailWorkerProvider;

  public Provider<Object> xmppConnectWorkerProvider;

  /**
   * Id 72, a ConnectivityMonitor over ConversationSettings (id 18). It is what the
   * connectivityMonitor() accessor returns.
   */
  public Provider<ConnectivityMonitor> presenceCache;

  public Provider<SyncTokenService> syncTokenService;

  public Provider<CloudMessagingHandler> syncClient;

  public Provider<CloudMessagingHolder> syncManager;

  public Provider<IxrolixService> iManageSync;

  public Provider<BrokerService> analyticsClient;

  public Provider<HelloService> helloService;

  public Provider<UpgradeChecker> upgradeChecker;

  public Provider<AppSettingsRemoteDataSource> appSettingsService;

  public Provider<RemoteDataSource> rosterRemoteSource;

  public Provider<ReceiptSyncHolder> dataStore;

  public Provider<ReceiptRepository> keyValueStore;

  public Provider<ReceiptHolder> mediaUploader;

  public Provider<MessageBurner> conversationManager;

  public Provider<IncomingMessageStatusHandler> messageSyncer;

  public Provider<GroupSession> groupSession;

  public Provider<IncomingErrorHandler> messageRouter;

  public Provider<ReceiptDeleter> mediaDownloader;

  public Provider<ReceiptDeliveryLookup> mediaDispatcher;

  public Provider<VelvatorMessageHandlers> receiptSender;

  public Provider<MessageDeps> contactSyncer;

  public Provider<OlmPreKeyManager> olmPreKeyManager;

  public Provider<CallActionButtons> mediaStorage;

  public Provider<DependencyInjector> messageDeduplicator;

  public Provider<ContextHolder> notificationChannelManager;

  public Provider<SystemServiceHolder> pushNotifier;

  public Provider<ImageStore> timeProvider;

  public Provider<AvatarLoader> clockService;

  public Provider<CallableContactPairs> localMediaCache;

  public Provider<ChatBackupExporter> rosterSyncService;

  public Provider<BiometricHelper> reportHandler;

  public Provider<RestoreImporter> backupRestorer;

  public Provider<RestoreReader> backupCrypto;

  public Provider<RestoreManager> backupSigner;

  public Provider<RosterService> rosterService;

  public Provider<IManageService> fileStoreManager;

  public Provider<DateFormatter> rosterCache;

  public Provider<ConversationRepository> logStore;

  public Provider<ChannelStore> messageIndexer;

  public Provider<LastActiveStore> lastActiveStore;

  public Provider<ServiceWrapper> recentStore;

  public Provider<AvatarRemoteDataSource> profileStore;

  public Provider<AuthHeaderInterceptor> iManageClient;

  /**
   * Id 115, a second Retrofit built through IManageModule with the id 116 interceptor and
   * preferences. Only ManageRemoteDataSource (id 114) reads it.
   */
  public Provider<Retrofit> iManageHttp;

  public Provider<ManageRemoteDataSource> iManageClientService;

  public Provider<ChatExporter> fileManager;

  public Provider<RoomListLoader> mediaLoader;

  public Provider<VerifyService> verifyService;

  /**
   * Id 120, a CallStateHelper over the signalling CallManager2 (id 11) and PeerHandlerService (id
   * 20).
   */
  public Provider<CallStateHelper> groupSync;

  /**
   * The application's own connection manager (its stanza sender), read by the main and sign-in
   * view models; null until an account and a runtime profile exist (SaltIMApplication.initMailer).
   */
  public Provider<app.chat.ConnectionManager> connectionManager = () -> SaltIMApplication.getInstance().getStanzaSender();

  /** The call manager service the application binds; null until that bind has connected. */
  public Provider<com.fenvotor.saltim.voip.CallManager> callManager = () -> SaltIMApplication.getInstance().getCallManager();

  /**
   * Both modules are kept in final fields, because applicationContext() and cases 115 and 116 read
   * them each time they run rather than once here.
   */
  public AppComponent(ApplicationContextModule applicationModuleParam,
      IManageModule iManageModuleParam) {
    this.applicationModule = applicationModuleParam;
    this.iManageModule = iManageModuleParam;
    // Ids 0 through 120 are each registered once, but not in id order. For example, preferences
    // (id 3) is assigned after dbHelper (4) and deviceInfo (5), which PreferenceService reads.
    // settingsManager (id 0) is assigned after all eight fields DeviceService reads. A provider
    // whose get() ran before a field it reads was assigned would find that field still null.
    this.accountManager = ProviderFactory.create(this, 1);
    this.keyStore = ProviderFactory.create(this, 2);
    this.dbHelper = ProviderFactory.create(this, 4);
    this.deviceInfo = ProviderFactory.create(this, 5);
    this.preferences = ProviderFactory.create(this, 3);
    this.connectivityMonitor = ProviderFactory.create(this, 6);
    this.systemInfo = ProviderFactory.create(this, 7);
    this.storageManager = ProviderFactory.create(this, 9);
    this.sessionManager = ProviderFactory.create(this, 10);
    this.chatManager = ProviderFactory.create(this, 8);
    this.settingsManager = ProviderFactory.create(this, 0);
    this.notificationChannels = ProviderFactory.create(this, 14);
    this.notificationPoster = ProviderFactory.create(this, 13);
    this.notificationBuilder = ProviderFactory.create(this, 12);
    this.notificationStore = ProviderFactory.create(this, 15);
    this.fileStore = ProviderFactory.create(this, 18);
    this.fileCache = ProviderFactory.create(this, 19);
    this.mediaCache = ProviderFactory.create(this, 17);
    this.badgeManager = ProviderFactory.create(this, 16);
    this.contactStore = ProviderFactory.create(this, 21);
    this.groupStore = ProviderFactory.create(this, 22);
    this.rosterStore = ProviderFactory.create(this, 23);
    this.groupManager = ProviderFactory.create(this, 24);
    this.tokenStore = ProviderFactory.create(this, 27);
    this.hawkInterceptor = ProviderFactory.create(this, 32);
    this.userAgentInterceptor = ProviderFactory.create(this, 33);
    // Assigned after ids 32 and 33 because case 31 reads both interceptors. mPopService (id 30) is
    // assigned next because it reads this Retrofit.
    this.okHttpClient = ProviderFactory.create(this, 31);
    this.mPopService = ProviderFactory.create(this, 30);
    this.httpConfig = ProviderFactory.create(this, 34);
    this.messageSender = ProviderFactory.create(this, 29);
    this.messageArchive = ProviderFactory.create(this, 28);
    this.imageLoader = ProviderFactory.create(this, 26);
    this.avatarStore = ProviderFactory.create(this, 25);
    this.clock = ProviderFactory.create(this, 36);
    this.notificationNotifier = ProviderFactory.create(this, 37);
    this.olmSessionStore = ProviderFactory.create(this, 40);
    this.attachmentStore = ProviderFactory.create(this, 39);
    this.attachmentRecordStore = ProviderFactory.create(this, 41);
    this.attachmentUploader = ProviderFactory.create(this, 38);
    this.cacheStore = ProviderFactory.create(this, 42);
    this.notificationService = ProviderFactory.create(this, 35);
    this.olmService = ProviderFactory.create(this, 44);
    this.olmNetwork = ProviderFactory.create(this, 46);
    this.olmSessionSync = ProviderFactory.create(this, 45);
    this.attachmentService = ProviderFactory.create(this, 47);
    this.thumbnailStore = ProviderFactory.create(this, 48);
    this.olmMessageManager = ProviderFactory.create(this, 43);
    // PeerHandlerService (id 20) comes this late because it reads notificationService (35),
    // olmSessionStore (40) and olmMessageManager (43). Those are assigned just above.
    this.notificationHandler = ProviderFactory.create(this, 20);
    // The signalling CallManager2 (id 11) follows notificationHandler (20) and tokenStore (27),
    // because case 11 reads them when it fills the call manager's fields.
    this.conversationStore = ProviderFactory.create(this, 11);
    this.presenceStore = ProviderFactory.create(this, 49);
    this.deviceStore = ProviderFactory.create(this, 51);
    this.deviceManager = ProviderFactory.create(this, 50);
    this.userStore = ProviderFactory.create(this, 53);
    this.saltAccountStore = ProviderFactory.create(this, 54);
    this.userManager = ProviderFactory.create(this, 52);
    this.tokenManager = ProviderFactory.create(this, 56);
    this.fileSyncManager = ProviderFactory.create(this, 55);
    this.olmRemoteSource = ProviderFactory.create(this, 59);
    this.olmPubSub = ProviderFactory.create(this, 60);
    this.messageDispatcher = ProviderFactory.create(this, 58);
    this.sessionService = ProviderFactory.create(this, 57);
    this.presenceService = ProviderFactory.create(this, 61);
    this.deliveryNotifier = ProviderFactory.create(this, 62);
    this.deliveryStore = ProviderFactory.create(this, 63);
    // The four worker bindings (ids 64, 65, 70, 71) are built as SwitchingProvider instances
    // wrapped by SingleCheck.provider, not through ProviderFactory.create. A new worker binding should be
    // built the same way.
    this.availabilityWorkerProvider = SingleCheck.provider(new SwitchingProvider<>(this, 64));
    this.backupStore = ProviderFactory.create(this, 69);
    this.backupGenerator = ProviderFactory.create(this, 68);
    this.backupSource = ProviderFactory.create(this, 67);
    this.backupManagerProvider = ProviderFactory.create(this, 66);
    // The backup worker entry (id 65) comes after ids 66 to 69. Those ids hold the backup
    // scheduler and the writer, reporter and serializer chain it sits on.
    this.backupWorkerProvider = SingleCheck.provider(new SwitchingProvider<>(this, 65));
    this.videoThumbnailWorkerProvider = SingleCheck.provider(new SwitchingProvider<>(this, 70));
    this.xmppConnectWorkerProvider = SingleCheck.provider(new SwitchingProvider<>(this, 71));
    this.presenceCache = ProviderFactory.create(this, 72);
    this.syncTokenService = ProviderFactory.create(this, 74);
    this.syncClient = ProviderFactory.create(this, 73);
    this.syncManager = ProviderFactory.create(this, 75);
    this.iManageSync = ProviderFactory.create(this, 76);
    this.analyticsClient = ProviderFactory.create(this, 77);
    this.helloService = ProviderFactory.create(this, 78);
    this.upgradeChecker = ProviderFactory.create(this, 79);
    this.appSettingsService = ProviderFactory.create(this, 80);
    this.rosterRemoteSource = ProviderFactory.create(this, 81);
    this.dataStore = ProviderFactory.create(this, 85);
    this.keyValueStore = ProviderFactory.create(this, 84);
    this.mediaUploader = ProviderFactory.create(this, 83);
    this.conversationManager = ProviderFactory.create(this, 86);
    this.messageSyncer = ProviderFactory.create(this, 82);
    this.groupSession = ProviderFactory.create(this, 87);
    this.messageRouter = ProviderFactory.create(this, 88);
    this.mediaDownloader = ProviderFactory.create(this, 89);
    this.mediaDispatcher = ProviderFactory.create(this, 90);
    this.receiptSender = ProviderFactory.create(this, 91);
    this.contactSyncer = ProviderFactory.create(this, 92);
    this.olmPreKeyManager = ProviderFactory.create(this, 93);
    this.mediaStorage = ProviderFactory.create(this, 94);
    this.messageDeduplicator = ProviderFactory.create(this, 95);
    this.notificationChannelManager = ProviderFactory.create(this, 96);
    this.pushNotifier = ProviderFactory.create(this, 97);
    this.timeProvider = ProviderFactory.create(this, 99);
    this.clockService = ProviderFactory.create(this, 98);
    this.localMediaCache = ProviderFactory.create(this, 100);
    this.rosterSyncService = ProviderFactory.create(this, 101);
    this.reportHandler = ProviderFactory.create(this, 102);
    this.backupRestorer = ProviderFactory.create(this, 105);
    this.backupCrypto = ProviderFactory.create(this, 104);
    this.backupSigner = ProviderFactory.create(this, 103);
    this.rosterService = ProviderFactory.create(this, 106);
    this.fileStoreManager = ProviderFactory.create(this, 107);
    this.rosterCache = ProviderFactory.create(this, 108);
    this.logStore = ProviderFactory.create(this, 109);
    this.messageIndexer = ProviderFactory.create(this, 110);
    this.lastActiveStore = ProviderFactory.create(this, 112);
    this.recentStore = ProviderFactory.create(this, 111);
    this.profileStore = ProviderFactory.create(this, 113);
    this.iManageClient = ProviderFactory.create(this, 116);
    this.iManageHttp = ProviderFactory.create(this, 115);
    this.iManageClientService = ProviderFactory.create(this, 114);
    this.fileManager = ProviderFactory.create(this, 117);
    this.mediaLoader = ProviderFactory.create(this, 118);
    this.verifyService = ProviderFactory.create(this, 119);
    this.groupSync = ProviderFactory.create(this, 120);
  }

  /**
   * Builds a new ImageCache over the ImageStore of id 99. Case 98 calls it, so each run of that
   * case gives its AvatarLoader a cache of its own.
   */
  public static ImageCache createImageCache(AppComponent component) {
    return new ImageCache(component.timeProvider.get());
  }

  /**
   * Builds a new MPopRepository on each call from MPopRemoteDataSource (id 30) and DeviceService
   * (id 0). Case 29 hands the result to ContactDialogOwner.
   */
  public static MPopRepository createMPopRepository(AppComponent component) {
    return new MPopRepository(component.mPopService.get(), component.settingsManager.get());
  }

  /**
   * New on each call, over its own call repository and the room list loader (id 118).
   */
  public final app.usecases.MainScreenUseCase mainScreenUseCase() {
    return new app.usecases.MainScreenUseCase(callRepository(), mediaLoader.get());
  }

  /**
   * New on each call, over the MpopService of id 40. callRepository() and cases 76 and 86 call it.
   */
  public final ConferenceParticipantHelper conferenceParticipantHelper() {
    return new ConferenceParticipantHelper(olmSessionStore.get());
  }

  /**
   * New on each call, together with its own MuteService and GroupMemberRepository. Every method
   * that calls this one therefore adds two more objects to the graph.
   */
  public final GroupRepository groupRepository() {
    return new GroupRepository(muteService(), new GroupMemberRepository());
  }

  /**
   * One call builds three separate ContactRepository objects: one directly, one inside
   * callRepository(), and one inside messageRepository().
   */
  public final GroupUpdateHandler groupUpdateHandler() {
    return new GroupUpdateHandler(dbHelper.get(), clock.get(), olmSessionStore.get(), contactRepository(), callRepository(), messageRepository());
  }

  public final IncomingGroupUpdateHandler incomingGroupUpdateHandler() {
    // The GroupStore here wraps its own groupRepository(), separate from the ones built inside
    // messageRepository() and contactRepository() in the same argument list.
    return new IncomingGroupUpdateHandler(dbHelper.get(), new GroupStore(groupRepository()), contactRepository(), accountManager.get(), olmSessionStore.get(), new GroupMemberRepository(), messageRepository());
  }

  /**
   * New on each call from the application context and preferences (id 3). groupRepository(),
   * contactRepository() and messageRepository() each build one.
   */
  public final MuteService muteService() {
    return new MuteService(applicationContext(), preferences.get());
  }

  public final AutoDeleteFilter messagingPreferences() {
    // Returns an AutoDeleteFilter, not a preferences object, built fresh over PreferenceService on
    // each call.
    return new AutoDeleteFilter(preferences.get());
  }

  @Override
  public final MpopService mpopService() {
    // Returns the id 40 binding through olmSessionStore rather than building a new MpopService.
    return olmSessionStore.get();
  }

  @Override
  public final AppSettingsRepository appSettingsRepository() {
    // New on each call, combining the app-settings remote source (id 80), the event bus (id 36)
    // and preferences.
    return new AppSettingsRepository(appSettingsService.get(), clock.get(), preferences.get());
  }

  @Override
  public final Context applicationContext() {
    // Asks the Hilt ApplicationContextModule for its context.
    // Preconditions.checkNotNullFromProvides throws a NullPointerException if that context is
    // null, so callers never receive a null here.
    Context context = ApplicationContextModule_ProvideContextFactory.provideContext(applicationModule);
    Preconditions.checkNotNullFromProvides(context);
    return context;
  }

  @Override
  public final MessageHandler mailbox() {
    DeliveryNotifierService deliveryNotifierService = deliveryNotifier.get();
    DeliveryStore store = deliveryStore.get();
    olmMessageManager.get();
    // Builds a new MessageHandler on each call. Case 57 calls this method while building
    // MessageProcessor, and injectMembers calls it again, so each receives its own handler with
    // its own repositories.
    return new MessageHandler(deliveryNotifierService, store, olmSessionStore.get(), mediaDispatcher.get(), mediaDownloader.get(), messagingPreferences(), accountManager.get(), contactRepository(), chatManager.get(), preferences.get(), messageRepository(), groupRepository(), new AttachmentRepository());
  }

  @Override
  public final BackupScheduler backupManager() {
    // Returns the id 66 BackupScheduler, built over BackupWriter (id 67) and preferences.
    return backupManagerProvider.get();
  }

  @Override
  public final VelvatorMessageHandlers velvatorMessageHandlers() {
    // Returns the id 91 binding held in receiptSender.
    return receiptSender.get();
  }

  @Override
  public final ActivityRetainedComponentBuilder retainedComponentBuilder() {
    // Hands this component to the activity-retained child builder, so child components resolve
    // parent bindings through the same provider fields.
    return new ActivityRetainedComponentBuilder(component);
  }

  @Override
  public final DeviceInfoProvider deviceInfoProvider() {
    return deviceInfo.get();
  }

  @Override
  public final MessageProcessor messageProcessor() {
    return sessionService.get();
  }

  @Override
  public final UnsentStanzaStore settingsReader() {
    // New on each call, holding a fresh AutoDeleteFilter plus preferences. Case 91 calls it
    // alongside its own messagingPreferences() call.
    return new UnsentStanzaStore(messagingPreferences(), preferences.get());
  }

  @Override
  public final XmppConnectionService xmppConnectionService() {
    return sessionManager.get();
  }

  @Override
  public final IncomingMessageListener groupVelvatorProcessor() {
    // New on each call. The inner GroupRecipientLookup gets its own groupRepository(), separate
    // from the repositories inside incomingGroupUpdateHandler() and groupUpdateHandler().
    return new IncomingMessageListener(deliveryNotifier.get(), messageSyncer.get(), incomingGroupUpdateHandler(), new GroupRecipientLookup(groupRepository(), clock.get()), groupUpdateHandler(), jidResolver(), messageRouter.get(), messagingPreferences(), preferences.get());
  }

  @Override
  public final HelloService helloService() {
    return helloService.get();
  }

  @Override
  public final ContactRepository contactRepository() {
    // New on each call. Roster data comes from id 81, and the method also builds a fresh
    // MuteService, GroupMemberRepository and RosterCircleRepository.
    return new ContactRepository(rosterRemoteSource.get(), muteService(), new GroupMemberRepository(), accountManager.get(), olmSessionStore.get(), new RosterCircleRepository());
  }

  @Override
  public final PeerHandlerService peerHandlerService() {
    return notificationHandler.get();
  }

  @Override
  public final Set<Boolean> getDisableFragmentGetContextFix() {
    // Contributes an empty immutable set, so this component supplies no value for the fragment
    // getContext flag.
    return ImmutableSet.of();
  }

  /**
   * Each call builds a new OlmVelvatorDecryptor. That decryptor holds two separate
   * OlmSessionRecordRepository objects, one inside OlmEncryptor and one passed directly.
   * messageRepository() runs twice in the decryptor's argument list alone, once directly and once
   * inside MessageQuery. GroupRecipientLookup, GroupMessageBuilder and GroupCallNotifier are also
   * new on every call.
   */
  @Override
  public final IncomingStanzaProcessor velvatorMessageProcessor() {
    return new IncomingStanzaProcessor(deliveryNotifier.get(), messageSyncer.get(),
        new IncomingMessageHandler(olmService.get(), groupSession.get(), olmMessageManager.get(), new OlmSessionRepositoryHolder(new OlmSessionRecordRepository()), messageRepository(), groupRepository(), clock.get(),
            dbHelper.get(), new DatabaseHolder(messageRepository()), messageRouter.get(), chatManager.get(), mediaDownloader.get(), mediaDispatcher.get(), preferences.get(), olmSessionStore.get(), messageDispatcher.get(), contactRepository(),
            new AttachmentRepository(), new OlmSessionRecordRepository(), new OlmAccountRecordRepository()), incomingGroupUpdateHandler(),
        new GroupRecipientLookup(groupRepository(), clock.get()), groupUpdateHandler(), preferences.get(), jidResolver(), new GroupMessageBuilder(broadcastRepository()), new GroupCallNotifier(contactStore.get(), preferences.get(), callRepository(), contactRepository()));
  }

  @Override
  public final MessageDeps messageDeps() {
    // Returns the id 92 MessageDeps, built over a messageRepository(), a broadcastRepository(),
    // dbHelper and MpopService.
    return contactSyncer.get();
  }

  @Override
  public final JidResolver jidResolver() {
    // New on each call over preferences. The processors above each get their own resolver.
    return new JidResolver(preferences.get());
  }

  @Override
  public final BroadcastMessageService broadcastMessageService() {
    return cacheStore.get();
  }

  @Override
  public final OlmAccountRecordRepository olmAccountRecordRepository() {
    // New on each call, separate from the OlmAccountRecordRepository objects built inside
    // OlmService (id 44) and OlmNetworkUtils (id 46).
    return new OlmAccountRecordRepository();
  }

  @Override
  public final OlmNetworkUtils olmNetworkUtils() {
    return olmNetwork.get();
  }

  @Override
  public final ConnectivityMonitor connectivityMonitor() {
    // Returns the net ConnectivityMonitor of id 72, held in presenceCache. This is not the
    // ConnectivityProvider of id 6 held in the field named connectivityMonitor.
    return presenceCache.get();
  }

  @Override
  public final PreferenceService preferenceService() {
    return preferences.get();
  }

  @Override
  public final CallManager2 callManager() {
    // Returns the signalling CallManager2 of id 11. It differs from callRepository(), which builds
    // an app.calls CallManager2, and from the callManager field, which reads the voip CallManager
    // from the application.
    return conversationStore.get();
  }

  @Override
  public final MessageRepository messageRepository() {
    // New on each call, built over eleven arguments. One call builds three MuteService objects
    // (via groupRepository(), contactRepository() and directly) and three GroupMemberRepository
    // objects in the same way.
    return new MessageRepository(groupRepository(), contactRepository(), chatManager.get(), clock.get(), new AttachmentRepository(), olmSessionStore.get(), preferences.get(), messagingPreferences(), thumbnailStore.get(), new GroupMemberRepository(), muteService());
  }

  @Override
  public final CallStateFlags callStateFlags() {
    return groupManager.get();
  }

  @Override
  public final SaltAccountService saltAccountService() {
    return saltAccountStore.get();
  }

  @Override
  public final void injectMembers(SaltIMApplication application) {
    // Fills the application's fields in a fixed sequence. Each provider-backed field receives
    // whatever that provider's get() returns, while fields set from factory methods such as
    // mailbox(), messageRepository() and groupRepository() receive objects built here and shared
    // with no other service.
    application.deviceService = settingsManager.get();
    application.peerConnectionHelper = conversationStore.get();
    application.peerHandlerService = notificationHandler.get();
    application.lockScreenPauseService = tokenStore.get();
    application.timeoutDisconnectService = presenceStore.get();
    application.xmppConnectionService = sessionManager.get();
    application.diagnosticsService = deviceManager.get();
    application.olmService = olmService.get();
    application.loggingService = userManager.get();
    application.activityTrackerService = fileSyncManager.get();
    // Built here from the context, DeviceService, ConversationSettings (id 18) and
    // ResourceService, and not registered under any id.
    application.notificationChannelService = new NotificationEnvironment(applicationContext(), settingsManager.get(), fileStore.get(), accountManager.get());
    application.notificationService = notificationService.get();
    // Case 57 runs its own mailbox() call while building this processor, so its handler differs
    // from the one stored in application.mailbox below.
    application.messageProcessor = sessionService.get();
    application.mailer = presenceService.get();
    deliveryNotifier.get();
    deliveryStore.get();
    // Worker class names alternating with their factory providers.
    Object[] workerEntries = new Object[8];
    workerEntries[0] = "com.fenvotor.saltim.workers.AvailabilityWorker";
    workerEntries[1] = availabilityWorkerProvider;
    workerEntries[2] = "com.fenvotor.saltim.workers.backup.BackupWorker";
    workerEntries[3] = backupWorkerProvider;
    workerEntries[4] = "com.fenvotor.saltim.workers.VideoThumbnailWorker";
    workerEntries[5] = videoThumbnailWorkerProvider;
    workerEntries[6] = "com.fenvotor.saltim.workers.XMPPConnectWorker";
    workerEntries[7] = xmppConnectWorkerProvider;
    // Keys are fully qualified worker class names, each mapped to its SingleCheck-wrapped factory
    // provider. Adding a worker needs both a key here and a provider built like the four above. A
    // repeated key makes Guava's ImmutableMap.of throw IllegalArgumentException.
    Map workers = ImmutableMap.of(
        "com.fenvotor.saltim.workers.AvailabilityWorker", availabilityWorkerProvider,
        "com.fenvotor.saltim.workers.backup.BackupWorker", backupWorkerProvider,
        "com.fenvotor.saltim.workers.VideoThumbnailWorker", videoThumbnailWorkerProvider,
        "com.fenvotor.saltim.workers.XMPPConnectWorker", xmppConnectWorkerProvider);
    // The Hilt WorkerFactoryModule builds the worker factory from this map, so a worker class
    // absent from the map gets no factory from it.
    application.workerFactory = WorkerFactoryModule_ProvideFactoryFactory.provideFactory(workers);
    application.preferenceService = preferences.get();
    application.reportLoader = keyStore.get();
    presenceCache.get();
    application.cloudMessagingHandler = syncClient.get();
    application.saltAccountService = saltAccountStore.get();
    application.saltAccountVerifier = syncManager.get();
    olmMessageManager.get();
    application.ixrolixService = iManageSync.get();
    // A new MessageHandler, separate from the one held inside MessageProcessor (id 57).
    application.mailbox = mailbox();
    application.lockScreenAutoLockTimeoutService = tokenManager.get();
    application.deviceInfoProvider = deviceInfo.get();
    application.fileService = chatManager.get();
    // Each of these repository assignments gets a newly built object. None of them is the instance
    // held by any service the application already received above.
    application.messageRepository = messageRepository();
    application.contactRepository = contactRepository();
    application.brokerService = analyticsClient.get();
    application.groupRepository = groupRepository();
    application.chatSettingsService = thumbnailStore.get();
    application.callRepository = callRepository();
    application.broadcastRepository = broadcastRepository();
    // broadcastSeverityFormatter and broadcastMessageService() both read cacheStore (id 42), a
    // BroadcastMessageService.
    application.broadcastSeverityFormatter = cacheStore.get();
    // Built directly with no arguments; neither repository is registered under an id.
    application.groupMemberRepository = new GroupMemberRepository();
    application.rosterCircleRepository = new RosterCircleRepository();
  }

  @Override
  public final OlmPreKeyManager olmPreKeyManager() {
    return olmPreKeyManager.get();
  }

  @Override
  public final UpgradeChecker upgradeChecker() {
    return upgradeChecker.get();
  }

  @Override
  public final ServiceComponentBuilder serviceComponentBuilder() {
    // Hands this component to the service child builder, in the same way as
    // retainedComponentBuilder().
    return new ServiceComponentBuilder(component);
  }

  public final BroadcastRepository broadcastRepository() {
    // New on each call, with its own groupRepository() and AttachmentRepository.
    return new BroadcastRepository(groupRepository(), new AttachmentRepository());
  }

  public final app.calls.CallManager2 callRepository() {
    // New on each call; it builds its own conferenceParticipantHelper() and contactRepository().
    // The result is an app.calls CallManager2, distinct from the signalling CallManager2 of id 11.
    return new app.calls.CallManager2(conferenceParticipantHelper(), contactRepository());
  }

  /**
   * Provider keyed by an integer id. It holds only the component and the id, so each get() runs
   * that id's case again and builds a new object unless a wrapper caches the result, as
   * SingleCheck does for ids 64, 65, 70 and 71.
   */
  public static final class SwitchingProvider<T> implements Provider<T> {
    public final AppComponent component;

    /**
     * Selects the case in get(). An id outside 0 to 120 reaches the default branch.
     */
    public final int id;

    public SwitchingProvider(AppComponent component, int id) {
      this.component = component;
      this.id = id;
    }

    // Each id builds the binding registered under the same number in the component constructor.
    @Override
    @SuppressWarnings("unchecked")
    public final T get() {
      // Each case casts to T unchecked. The caller must hold this provider under the type its id
      // builds, or the mismatch surfaces as a ClassCastException wherever the value is used.
      switch (id) {
        case 0:
        // DeviceService reads the context and eight other bindings (ids 1, 2, 3, 5, 6, 7, 4 and
        // 8), which is why its field is assigned after all of them.
        return (T) new DeviceService(component.applicationContext(), component.accountManager.get(), component.keyStore.get(), component.preferences.get(), component.deviceInfo.get(), component.connectivityMonitor.get(), component.systemInfo.get(), component.dbHelper.get(), component.chatManager.get());

        case 1:
        return (T) new ResourceService(component.applicationContext());

        case 2:
        return (T) new ReportLoader();

        case 3:
        return (T) new PreferenceService(component.applicationContext(), component.dbHelper.get(), component.deviceInfo.get());

        case 4:
        return (T) new AppIOScope();

        case 5:
        return (T) new DeviceInfoProvider(component.applicationContext());

        case 6:
        return (T) new ConnectivityProvider();

        case 7:
        return (T) new SystemInfo();

        case 8:
        // FileService receives a fresh PDFPreviewProvider and AttachmentRepository here, besides
        // CameraSettings (id 9), XmppConnectionService (id 10), deviceInfo and preferences.
        return (T) new FileService(component.applicationContext(), component.storageManager.get(), component.sessionManager.get(), new PDFPreviewProvider(), component.deviceInfo.get(), new AttachmentRepository(), component.preferences.get());

        case 9:
        return (T) new CameraSettings();

        case 10:
        return (T) new XmppConnectionService();

        case 11: {
        // The constructor receives ids 12, 15, 13 and 16. The four fields assigned below are set
        // only after it returns, so the CallManager2 constructor sees them unset.
        CallManager2 callManager = new CallManager2(component.notificationBuilder.get(), component.notificationStore.get(), component.notificationPoster.get(), component.badgeManager.get());
        callManager.peerHandlerService = component.notificationHandler.get();
        callManager.lockScreenPauseService = component.tokenStore.get();
        callManager.xmppConnectionService = component.sessionManager.get();
        callManager.preferenceService = component.preferences.get();
        component.deviceInfo.get();
        return (T) callManager;
        }

        case 12:
        return (T) new VideoCaptureService(component.applicationContext(), component.notificationPoster.get(), component.notificationChannels.get());

        case 13:
        return (T) new WebRtcCallService(component.applicationContext(), component.notificationChannels.get(), component.preferences.get());

        case 14:
        return (T) new VideoContextService();

        case 15:
        return (T) new MingleMessageService(component.sessionManager.get());

        case 16:
        return (T) new CallStatsLoggerService(component.mediaCache.get());

        case 17:
        return (T) new CandidateStatsReport(component.fileStore.get(), component.fileCache.get());

        case 18:
        return (T) new ConversationSettings(component.applicationContext());

        case 19:
        return (T) new RelativeDateFormatter(component.accountManager.get());

        case 20:
        // PeerHandlerService reads twelve arguments, the last a fresh callRepository(), which
        // itself builds another contactRepository().
        return (T) new PeerHandlerService(component.applicationContext(), component.contactStore.get(), component.accountManager.get(), component.groupStore.get(), component.rosterStore.get(), component.groupManager.get(), component.avatarStore.get(), component.fileStore.get(), component.notificationService.get(), component.olmSessionStore.get(), component.olmMessageManager.get(), component.callRepository());

        case 21:
        return (T) new CallStateStore();

        case 22:
        return (T) new HoldTonePlayer(component.applicationContext());

        case 23:
        return (T) new MessageStore(component.fileStore.get());

        case 24:
        return (T) new CallStateFlags(component.fileStore.get());

        case 25: {
        // permissionChecker (id 26) is assigned after construction, so CallAudioManager's
        // constructor runs without it.
        CallAudioManager callAudioManager = new CallAudioManager(component.applicationContext(), component.fileStore.get());
        callAudioManager.permissionChecker = component.imageLoader.get();
        return (T) callAudioManager;
        }

        case 26:
        return (T) new PermissionChecker(component.applicationContext(), component.tokenStore.get(), component.preferences.get(), component.messageArchive.get());

        case 27:
        return (T) new LockScreenPauseService(component.fileCache.get());

        case 28:
        return (T) new DndAccessChecker(component.fileStore.get(), component.messageSender.get(), component.preferences.get());

        case 29:
        // The MPopRepository passed here is built anew by createMPopRepository on each run of this
        // case.
        return (T) new ContactDialogOwner(component.accountManager.get(), component.settingsManager.get(), component.preferences.get(), AppComponent.createMPopRepository(component), component.httpConfig.get(), component.contactRepository());

        case 30:
        // The MPop API is created from the shared Retrofit of id 31 and paired with DeviceService.
        return (T) new MPopRemoteDataSource(ApiModule_GetMPopApiFactory.getMPopApi(component.okHttpClient.get()), component.settingsManager.get());

        case 31:
        // Builds the hawk (id 32) and user-agent (id 33) interceptors into a client first, then
        // wraps that client in the Retrofit instance.
        return (T) RetrofitModule_GetRetrofitClientFactory.getRetrofitClient(RetrofitModule_GetClientFactory.getClient(component.hawkInterceptor.get(), component.userAgentInterceptor.get()));

        case 32:
        return (T) RetrofitModule_ProvideHawkHeaderInterceptorFactory.provideHawkHeaderInterceptor();

        case 33:
        return (T) RetrofitModule_ProvideUserAgentInterceptorFactory.provideUserAgentInterceptor();

        case 34:
        return (T) new IoScope();

        case 35:
        // NotificationService takes sixteen arguments, including fresh messageRepository(),
        // contactRepository() and groupRepository() objects and ids 37, 38, 39 and 42.
        return (T) new NotificationService(component.applicationContext(), component.fileStore.get(), component.accountManager.get(), component.settingsManager.get(), component.dbHelper.get(), component.messageRepository(), component.clock.get(), component.contactRepository(), component.groupRepository(), component.preferences.get(), new AttachmentRepository(), component.chatManager.get(), component.notificationNotifier.get(), component.attachmentUploader.get(), component.attachmentStore.get(), component.cacheStore.get());

        case 36:
        return (T) new EventBusService();

        case 37:
        return (T) new NotificationRaisedNotifierService(component.settingsManager.get());

        case 38:
        // TextUtilsService gets HandleProvider (id 39) and MediaHelper (id 41) together with a
        // fresh contactRepository() and GroupMemberRepository.
        return (T) new TextUtilsService(component.preferences.get(), component.attachmentStore.get(), new GroupMemberRepository(), component.contactRepository(), component.attachmentRecordStore.get(), component.olmSessionStore.get());

        case 39:
        return (T) new HandleProvider(component.olmSessionStore.get(), component.preferences.get());

        case 40:
        // MpopService holds a fresh groupRepository(). That repository's MuteService therefore
        // needs the context and preferences before id 40 can be built.
        return (T) new MpopService(component.preferences.get(), component.groupRepository());

        case 41:
        return (T) new MediaHelper();

        case 42:
        return (T) new BroadcastMessageService(component.preferences.get(), component.dbHelper.get(), component.broadcastRepository());

        case 43:
        // MessageSender gets an OlmEncryptor with its own OlmSessionRecordRepository. It also
        // calls messageRepository() twice, once inside ChatMessageAdapter and once directly, so it
        // holds two separate message repositories.
        return (T) new MessageSender(component.applicationContext(), component.preferences.get(), new OlmEncryptor(new OlmSessionRecordRepository()), new ComplianceEncryptionService(), component.olmService.get(), component.olmSessionStore.get(), component.olmSessionSync.get(), new ChatMessageAdapter(component.messageRepository()), component.messageRepository(), component.groupRepository(), component.dbHelper.get(), component.attachmentService.get(), component.chatManager.get(), component.contactRepository(), component.thumbnailStore.get());

        case 44:
        // OlmService is built over its own session and account record repositories, not the ones
        // ids 45, 46 and 58 create.
        return (T) new OlmService(new OlmSessionRecordRepository(), new OlmAccountRecordRepository());

        case 45:
        // MessageEncryptor pairs a fresh messageRepository() and its own
        // OlmSessionRecordRepository with OlmNetworkUtils (id 46).
        return (T) new MessageEncryptor(component.messageRepository(), new OlmSessionRecordRepository(), component.olmNetwork.get());

        case 46:
        return (T) new OlmNetworkUtils(new OlmSessionRecordRepository(), new OlmAccountRecordRepository());

        case 47:
        return (T) new AttachmentService();

        case 48:
        return (T) new RecipientResolver(component.groupRepository(), new GroupMemberRepository());

        case 49:
        // TimeoutDisconnectManager reads PeerHandlerService (20) and the signalling CallManager2
        // (11), so building it can trigger both of their cases.
        return (T) new TimeoutDisconnectManager(component.notificationHandler.get(), component.conversationStore.get(), component.dbHelper.get());

        case 50:
        return (T) new CrashReportSummary(component.settingsManager.get(), component.preferences.get(), new JidUtils(), component.deviceStore.get(), component.messageRepository(), component.contactRepository(), component.groupRepository());

        case 51:
        return (T) new DiagnosticsScopeHolder(component.dbHelper.get());

        case 52:
        return (T) new LogTreeSetup(component.userStore.get(), component.preferences.get(), component.settingsManager.get(), component.saltAccountStore.get(), component.messageRepository());

        case 53:
        return (T) new LogTreeProvider(component.settingsManager.get());

        case 54:
        return (T) new SaltAccountService(component.applicationContext());

        case 55:
        return (T) new AutoLockLifecycleCallbacks(component.tokenStore.get(), component.conversationStore.get(), component.notificationHandler.get(), component.preferences.get(), component.tokenManager.get());

        case 56:
        return (T) new LockScreenAutoLockTimeoutService(component.preferences.get());

        case 57:
        // This case calls component.mailbox(), which builds a new MessageHandler for the
        // processor. It also builds fresh Olm record repositories and reads MessageSender (43) and
        // OutgoingVelvatorHandler (58).
        return (T) new MessageProcessor(component.applicationContext(), component.chatManager.get(), component.preferences.get(), component.olmSessionSync.get(), component.olmMessageManager.get(), component.mailbox(), component.messagingPreferences(), component.messageRepository(), component.dbHelper.get(), component.olmSessionStore.get(), component.messageDispatcher.get(), component.contactRepository(), new AttachmentRepository(), component.broadcastRepository(), new OlmSessionRecordRepository(), new OlmAccountRecordRepository(), component.groupRepository(), component.cacheStore.get());

        case 58:
        // OutgoingVelvatorHandler gets an OlmRepository over the Olm remote source (id 59) and two
        // separate OlmSessionRecordRepository objects, one inside OlmEncryptor and one passed
        // directly.
        return (T) new OutgoingVelvatorHandler(component.applicationContext(), component.dbHelper.get(), component.olmMessageManager.get(), component.preferences.get(), new OlmRepository(component.olmRemoteSource.get()), component.messageRepository(), component.contactRepository(), component.olmSessionSync.get(), component.olmPubSub.get(), component.chatManager.get(), new AttachmentRepository(), component.clock.get(), new OlmEncryptor(new OlmSessionRecordRepository()), component.groupRepository(), new PDFPreviewProvider(), component.attachmentService.get(), component.olmSessionStore.get(), new OlmSessionRecordRepository(), new OlmAccountRecordRepository(), component.thumbnailStore.get());

        case 59:
        return (T) new OlmRemoteDataSource(ApiModule_GetOlmApiFactory.getOlmApi(component.okHttpClient.get()), component.settingsManager.get());

        case 60:
        return (T) new OlmPubSubService(component.sessionManager.get(), component.preferences.get());

        case 61:
        return (T) new app.chat.MessageSender(component.chatManager.get(), component.olmMessageManager.get(), component.messageRepository(), component.preferences.get(), component.olmSessionStore.get(), component.contactRepository(), new AttachmentRepository(), component.broadcastRepository(), component.cacheStore.get());

        case 62:
        return (T) new DeliveryNotifierService(component.settingsManager.get());

        case 63:
        return (T) new DeliveryStore();

        case 64:
        // Only reached through the SingleCheck wrapper built in the constructor, so normally it
        // runs once.
        return (T) new AvailabilityWorkerFactory();

        case 65:
        // Passes this SwitchingProvider, the one holding id 65, rather than the component.
        return (T) new BackupWorkerFactory(this);

        case 66:
        return (T) new BackupScheduler(component.applicationContext(), component.backupSource.get(), component.preferences.get());

        case 67:
        return (T) new BackupWriter(component.backupGenerator.get(), component.contactRepository(), component.messageRepository(), component.broadcastRepository());

        case 68:
        return (T) new ProgressReporter(component.backupStore.get());

        case 69:
        return (T) new BackupMessageSerializer(component.chatManager.get(), new AttachmentRepository(), component.contactRepository());

        case 70:
        // Built with no arguments, like id 64, and likewise cached by its SingleCheck wrapper.
        return (T) new VideoThumbnailWorkerFactory();

        case 71:
        // Like case 65, it passes this SwitchingProvider (id 71) rather than the component.
        return (T) new XmppConnectWorkerFactory(this);

        case 72:
        return (T) new ConnectivityMonitor(component.fileStore.get());

        case 73:
        // CloudMessagingHandler reads SyncTokenService (id 74), which is built from deviceInfo and
        // SaltAccountService (id 54).
        return (T) new CloudMessagingHandler(component.applicationContext(), component.syncTokenService.get(), component.dbHelper.get());

        case 74:
        return (T) new SyncTokenService(component.deviceInfo.get(), component.saltAccountStore.get());

        case 75:
        return (T) new CloudMessagingHolder(component.syncClient.get());

        case 76:
        // IxrolixService gathers fresh contact, message and group repositories, a
        // conferenceParticipantHelper() and the event bus.
        return (T) new IxrolixService(component.applicationContext(), component.dbHelper.get(), component.contactRepository(), component.messageRepository(), new GroupMemberRepository(), component.groupRepository(), component.conferenceParticipantHelper(), component.clock.get());

        case 77:
        return (T) new BrokerService(component.applicationContext(), component.deviceInfo.get());

        case 78:
        return (T) new HelloService(component.settingsManager.get());

        case 79:
        return (T) new UpgradeChecker(component.applicationContext(), component.settingsManager.get(), component.clock.get());

        case 80:
        return (T) new AppSettingsRemoteDataSource(ApiModule_GetAppSettingsApiFactory.getAppSettingsApi(component.okHttpClient.get()), component.settingsManager.get());

        case 81:
        return (T) new RemoteDataSource(ApiModule_GetRosterApiFactory.getRosterApi(component.okHttpClient.get()), component.settingsManager.get(), component.preferences.get());

        case 82:
        // Calls messageRepository() three times: inside ChatMessageAdapter, inside
        // MessageRepositoryAdapter and directly. It also reads ReceiptHolder (83) and
        // MessageBurner (86).
        return (T) new IncomingMessageStatusHandler(component.clock.get(), new ChatMessageAdapter(component.messageRepository()), new MessageRepositoryAdapter(component.messageRepository()), component.messageRepository(), component.broadcastRepository(), component.mediaUploader.get(), component.dbHelper.get(), component.preferences.get(), component.conversationManager.get());

        case 83:
        // Ids 83, 89 and 90 all read ReceiptRepository (id 84), which wraps ReceiptSyncHolder (id
        // 85).
        return (T) new ReceiptHolder(component.keyValueStore.get());

        case 84:
        return (T) new ReceiptRepository(component.dataStore.get());

        case 85:
        return (T) new ReceiptSyncHolder();

        case 86:
        // MessageBurner reads app.chat.MessageSender (id 61) through presenceService, besides
        // fresh call, group and message repositories.
        return (T) new MessageBurner(new JidUtils(), component.olmSessionStore.get(), component.contactRepository(), component.olmMessageManager.get(), new ChatMessageAdapter(component.messageRepository()), component.preferences.get(), component.conferenceParticipantHelper(), component.callRepository(), component.groupRepository(), component.messageRepository(), component.presenceService.get(), component.thumbnailStore.get());

        case 87:
        return (T) new GroupSession(component.contactRepository(), component.messageRepository());

        case 88:
        return (T) new IncomingErrorHandler(component.dbHelper.get(), component.clock.get(), component.preferences.get(), component.messageDispatcher.get(), component.contactRepository(), component.messageRepository(), new OlmSessionRecordRepository());

        case 89:
        return (T) new ReceiptDeleter(component.keyValueStore.get());

        case 90:
        return (T) new ReceiptDeliveryLookup(component.keyValueStore.get());

        case 91:
        // Gets two AutoDeleteFilter objects: one from messagingPreferences() and one inside the
        // UnsentStanzaStore from settingsReader().
        return (T) new VelvatorMessageHandlers(component.dbHelper.get(), component.olmMessageManager.get(), component.messageDispatcher.get(), component.preferences.get(), component.messagingPreferences(), component.settingsReader(), component.messageRepository());

        case 92:
        return (T) new MessageDeps(component.messageRepository(), component.broadcastRepository(), component.dbHelper.get(), component.olmSessionStore.get());

        case 93:
        return (T) new OlmPreKeyManager(component.messageRepository());

        case 94:
        return (T) new CallActionButtons(component.applicationContext());

        case 95:
        return (T) new DependencyInjector(component.imageLoader.get(), component.preferences.get());

        case 96:
        return (T) new ContextHolder(component.applicationContext());

        case 97:
        return (T) new SystemServiceHolder(component.fileStore.get());

        case 98:
        // ImageStore (id 99) is read twice here: once directly and once inside the ImageCache that
        // createImageCache builds.
        return (T) new AvatarLoader(component.timeProvider.get(), AppComponent.createImageCache(component));

        case 99:
        return (T) new ImageStore(component.chatManager.get());

        case 100:
        return (T) new CallableContactPairs(component.olmSessionStore.get(), component.contactRepository());

        case 101:
        return (T) new ChatBackupExporter(component.attachmentUploader.get(), component.messageRepository(), component.groupRepository(), component.thumbnailStore.get(), component.contactRepository());

        case 102:
        return (T) new BiometricHelper(component.accountManager.get(), component.fileStore.get());

        case 103:
        // The restore chain runs 103 to 104 to 105. RestoreManager reads RestoreReader, which
        // reads RestoreImporter.
        return (T) new RestoreManager(component.backupCrypto.get());

        case 104:
        return (T) new RestoreReader(component.backupRestorer.get());

        case 105:
        return (T) new RestoreImporter(component.preferences.get(), component.contactRepository(), component.messageRepository(), new AttachmentRepository(), component.broadcastRepository());

        case 106:
        return (T) new RosterService(component.contactRepository(), component.preferences.get());

        case 107:
        return (T) new IManageService(component.applicationContext(), component.preferences.get());

        case 108:
        return (T) new DateFormatter(component.accountManager.get());

        case 109:
        return (T) new ConversationRepository(component.fileStore.get());

        case 110:
        return (T) new ChannelStore(component.fileStore.get(), component.preferences.get());

        case 111:
        // Wraps a new LastActiveService built from LastActiveStore (id 112) and the event bus. The
        // service itself has no id.
        return (T) new ServiceWrapper(new LastActiveService(component.lastActiveStore.get(), component.clock.get()));

        case 112:
        return (T) new LastActiveStore(ApiModule_GetLastActiveAPIFactory.getLastActiveAPI(component.okHttpClient.get()), component.settingsManager.get());

        case 113:
        return (T) new AvatarRemoteDataSource(ApiModule_GetProfileApiFactory.getProfileApi(component.okHttpClient.get()), component.settingsManager.get());

        case 114:
        return (T) new ManageRemoteDataSource(component.applicationContext(), ApiModule_GetIManageApiFactory.getIManageApi(component.iManageHttp.get()));

        case 115:
        // Builds the IManageModule client around the access-token interceptor of id 116, then a
        // Retrofit from that client and preferences.
        return (T) IManageModule_GetRetrofitClientFactory.getRetrofitClient(component.iManageModule, IManageModule_GetClientFactory.getClient(component.iManageModule, component.iManageClient.get()), component.preferences.get());

        case 116:
        // The interceptor is created from IManageModule and preferences.
        return (T) IManageModule_ProvideIManageAccessTokenInterceptorFactory.provideIManageAccessTokenInterceptor(component.iManageModule, component.preferences.get());

        case 117:
        return (T) new ChatExporter(component.applicationContext(), component.messageRepository(), component.contactRepository(), new GroupMemberRepository(), new JidUtils(), component.preferences.get(), component.groupRepository());

        case 118:
        // RoomListLoader takes the context, a fresh JidUtils and the XmppConnectionService of id
        // 10.
        return (T) new RoomListLoader(component.applicationContext(), new JidUtils(), component.sessionManager.get());

        case 119:
        return (T) new VerifyService(component.settingsManager.get(), component.accountManager.get());

        case 120:
        return (T) new CallStateHelper(component.conversationStore.get(), component.notificationHandler.get());

        default:
        // The AssertionError carries the unknown id, which points to a provider built with an id
        // that has no case here.
        throw new AssertionError(id);
      }
    }
  }
}
