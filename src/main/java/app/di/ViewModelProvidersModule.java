/*
 * Supplies view models by class name for a view model component. The constructor creates
 * thirty-two SwitchingProvider objects, each holding the app component, this module and an index
 * from 0 to 31. viewModelProviderMap keys each provider by the fully qualified name of the view
 * model it makes. Calling get() on a provider switches on its index and builds the view model from
 * the component's providers, its factory methods and helpers made on the spot; two of those
 * helpers come from the static factory methods here. Nothing is built until get() is called, and
 * every case constructs a new view model with new.
 */
package app.di;

import android.content.Context;

import com.google.common.collect.ImmutableMap;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.callstate.MessageStore;
import peerhandler.PeerHandlerService;
import app.calls.signaling.CallManager2;
import app.device.DeviceService;
import app.files.ChannelStore;
import app.chat.XmppConnectionService;
import app.burn.MessageBurner;
import app.files.FileService;
import app.ui.datetime.ConversationSettings;
import app.export.IManageService;
import app.export.ChatExporter;
import app.events.EventBusService;
import app.wrapper.ServiceWrapper;
import app.messaging.MpopService;
import app.scope.AppIOScope;
import app.resources.ResourceService;
import app.calls.ConferenceParticipantHelper;
import app.calls.GroupMemberRepository;
import app.calls.BroadcastRepository;
import app.util3.JidUtils;
import app.holders.ProviderHolder;
import app.holders.SessionHolder;

import app.saltaccount.SaltAccountService;
import app.appsettings.AppSettingsRepository;
import app.attachments.AttachmentHelper;
import app.broadcasts.BroadcastChannelHelper;
import com.fenvotor.saltim.voip.CallManager;
import app.chat.ConnectionManager;
import app.calls.ContactRepository;
import app.conversations.ConversationRepository;
import app.calls.GroupRepository;
import app.holders.AccountHolder;
import app.upload.DocumentUploader;
import app.velvator.OutgoingVelvatorHandler;
import app.loaders.BroadcastLoader;
import app.loaders.MessageLoader;
import app.loaders.ReceiptLoader;
import app.localattachments.LocalAttachmentDeleter;
import app.localattachments.LocalAttachmentLoader;
import app.logging.LogTreeSetup;
import app.files.MediaHelper;
import app.media.CameraSettings;
import app.messages.MessageRepository;
import app.mpop2.MPopRepository;
import app.notification.service.NotificationService;
import permission.PermissionChecker;
import app.ixrolix.IxrolixService;
import app.calls.AttachmentRepository;
import app.calls2.RoomListLoader;
import app.device.PreferenceService;
import app.storage.BroadcastStore;
import app.messaging.sync.CloudMessagingHandler;
import app.usecases.MainScreenUseCase;
import app.validation.SizeChecks;
import com.google.android.exoplayer2.ExoPlayer;
import com.fenvotor.saltim.api.di.ApiModule_ExoplayerFactory;
import com.fenvotor.saltim.api.verify.VerifyService;
import com.fenvotor.saltim.attachments.service.AttachmentService;
import com.fenvotor.saltim.auth.SaltAuthenticatorActivityViewModel;
import com.fenvotor.saltim.calls.ui.viewmodel.CallDetailActivityViewModel;
import com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel;
import com.fenvotor.saltim.conversation.viewmodel.AbstractConversationActivityViewModel;
import com.fenvotor.saltim.conversation.viewmodel.GroupConversationActivityViewModel;
import com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel;
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel;
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel;
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel;
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageSharedViewModel;
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspaceFragmentViewModel;
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspacesFragmentViewModel;
import com.fenvotor.saltim.media.camera.CameraActivityViewModel;
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivityViewModel;
import com.fenvotor.saltim.roster.service.RosterService;
import com.fenvotor.saltim.ui.creategroup.viewmodel.CreateGroupActivityViewModel;
import com.fenvotor.saltim.ui.editgroupinfo.viewmodel.EditGroupActivityViewModel;
import com.fenvotor.saltim.ui.favourites.viewmodel.AddFavouritesViewModel;
import com.fenvotor.saltim.ui.main.MainActivityViewModel;
import com.fenvotor.saltim.ui.zalbeRix.ManageLocalAttachmentsFragmentViewModel;
import com.fenvotor.saltim.ui.mpop.adddevice.MPopAddDeviceFragmentViewModel;
import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragmentViewModel;
import com.fenvotor.saltim.ui.pdfviewer.ViewPdfActivityViewModel;
import com.fenvotor.saltim.ui.profile.viewmodel.ProfileFragmentViewModel;
import com.fenvotor.saltim.ui.viewmodel.BroadcastChannelActivityViewModel;
import com.fenvotor.saltim.ui.viewmodel.ContactInfoActivityViewModel;
import com.fenvotor.saltim.ui.viewmodel.MessageFragmentViewModel;
import com.fenvotor.saltim.ui.viewmodel.NewBroadcastPostActivityViewModel;
import com.fenvotor.saltim.ui.viewmodel.StatisticsActivityViewModel;
import com.fenvotor.saltim.ui.viewmodel.ViewVideoFragmentViewModel;
import com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel;
import com.fenvotor.saltim.viewmodels.MessageInfoViewModel;
import com.fenvotor.saltim.viewmodels.SettingsFragmentViewModel;

public final class ViewModelProvidersModule extends ViewModelModuleBase {
    /**
     * This is the app component every provider reads from. SwitchingProvider can also reach it as
     * module.component, which is the same object for providers created by this constructor.
     */
    public final AppComponent component;

    /**
     * One provider per view model. The index a provider is built with picks the case that runs in
     * SwitchingProvider.get(). That case must build the class named by the key this field is
     * stored under in viewModelProviderMap, because a mismatch only shows up when the unchecked
     * result is cast.
     */
    public SwitchingProvider conversationActivityVm;
    public SwitchingProvider addFavouritesVm;
    public SwitchingProvider broadcastChannelVm;
    public SwitchingProvider broadcastInfoVm;
    public SwitchingProvider callDetailVm;
    public SwitchingProvider callTypeVm;
    public SwitchingProvider cameraVm;
    public SwitchingProvider contactInfoVm;
    public SwitchingProvider createGroupVm;
    public SwitchingProvider editGroupVm;
    public SwitchingProvider forwardContactSelectorVm;
    public SwitchingProvider groupConversationVm;
    public SwitchingProvider iManageActivityVm;
    public SwitchingProvider iManageAuthVm;
    public SwitchingProvider iManageFolderVm;
    public SwitchingProvider iManageSharedVm;
    public SwitchingProvider iManageWorkspaceVm;
    public SwitchingProvider iManageWorkspacesVm;
    public SwitchingProvider mPopAddDeviceVm;
    public SwitchingProvider mPopDevicesVm;
    public SwitchingProvider mainActivityVm;
    public SwitchingProvider manageLocalAttachmentsVm;
    public SwitchingProvider messageFragmentVm;
    public SwitchingProvider messageInfoVm;
    public SwitchingProvider newBroadcastPostVm;
    public SwitchingProvider profileFragmentVm;
    public SwitchingProvider saltAuthenticatorVm;
    public SwitchingProvider settingsFragmentVm;
    public SwitchingProvider singleConversationVm;
    public SwitchingProvider statisticsVm;
    public SwitchingProvider viewPdfVm;
    public SwitchingProvider viewVideoVm;

    /**
     * Creates all thirty-two providers eagerly but builds no view model yet. Each provider records
     * only the component, this module and its index, so the real work waits until get() is called.
     * Passing this lets a provider call the static helper factories with the module.
     */
    public ViewModelProvidersModule(AppComponent component, ActivityModule module) {
        this.component = component;
        conversationActivityVm = new SwitchingProvider<>(component, this, 0);
        addFavouritesVm = new SwitchingProvider<>(component, this, 1);
        broadcastChannelVm = new SwitchingProvider<>(component, this, 2);
        broadcastInfoVm = new SwitchingProvider<>(component, this, 3);
        callDetailVm = new SwitchingProvider<>(component, this, 4);
        callTypeVm = new SwitchingProvider<>(component, this, 5);
        cameraVm = new SwitchingProvider<>(component, this, 6);
        contactInfoVm = new SwitchingProvider<>(component, this, 7);
        createGroupVm = new SwitchingProvider<>(component, this, 8);
        editGroupVm = new SwitchingProvider<>(component, this, 9);
        forwardContactSelectorVm = new SwitchingProvider<>(component, this, 10);
        groupConversationVm = new SwitchingProvider<>(component, this, 11);
        iManageActivityVm = new SwitchingProvider<>(component, this, 12);
        iManageAuthVm = new SwitchingProvider<>(component, this, 13);
        iManageFolderVm = new SwitchingProvider<>(component, this, 14);
        iManageSharedVm = new SwitchingProvider<>(component, this, 15);
        iManageWorkspaceVm = new SwitchingProvider<>(component, this, 16);
        iManageWorkspacesVm = new SwitchingProvider<>(component, this, 17);
        mPopAddDeviceVm = new SwitchingProvider<>(component, this, 18);
        mPopDevicesVm = new SwitchingProvider<>(component, this, 19);
        mainActivityVm = new SwitchingProvider<>(component, this, 20);
        manageLocalAttachmentsVm = new SwitchingProvider<>(component, this, 21);
        messageFragmentVm = new SwitchingProvider<>(component, this, 22);
        messageInfoVm = new SwitchingProvider<>(component, this, 23);
        newBroadcastPostVm = new SwitchingProvider<>(component, this, 24);
        profileFragmentVm = new SwitchingProvider<>(component, this, 25);
        saltAuthenticatorVm = new SwitchingProvider<>(component, this, 26);
        settingsFragmentVm = new SwitchingProvider<>(component, this, 27);
        singleConversationVm = new SwitchingProvider<>(component, this, 28);
        statisticsVm = new SwitchingProvider<>(component, this, 29);
        viewPdfVm = new SwitchingProvider<>(component, this, 30);
        viewVideoVm = new SwitchingProvider<>(component, this, 31);
    }

    /**
     * Builds a new AttachmentHelper on every call from the application context, the profile store
     * and the preference provider. Cases 9 and 25 use it.
     */
    public static AttachmentHelper provideAttachmentHelper(ViewModelProvidersModule module) {
        AppComponent component = module.component;
        Context context = component.applicationContext();
        // Throws NullPointerException if the component yields no context, so a view model that
        // needs the helper fails before its constructor runs, not later inside the helper.
        Preconditions.checkNotNull(context);
        return new AttachmentHelper(
            context,
            component.profileStore.get(),
            component.preferences.get()
        );
    }

    /**
     * Wraps the component's client service in a new DocumentUploader on every call. Cases 12, 13,
     * 14, 16 and 17 each get their own uploader instance, even though all of them wrap whatever
     * that one provider returns.
     */
    public static DocumentUploader provideIManageHelper(ViewModelProvidersModule module) {
        return new DocumentUploader(module.component.iManageClientService.get());
    }

    @Override
    public final ImmutableMap viewModelProviderMap() {
        // The 32 here and in builderWithExpectedSize matches both the number of put calls below
        // and the number of providers. Guava treats it only as a sizing hint, so a wrong count
        // costs capacity, not correctness.
        SizeChecks.checkNonNegative(32, "expectedSize");
        ImmutableMap.Builder builder = ImmutableMap.builderWithExpectedSize(32);
        // Keys are plain strings, not class references, so the compiler does not catch a key that
        // stops matching its class after a rename or move. Each key must be exactly the fully
        // qualified name the caller looks up. A lookup returns the same provider object each time,
        // but that provider builds a new view model on each get().
        builder.put("com.fenvotor.saltim.conversation.viewmodel.AbstractConversationActivityViewModel", conversationActivityVm);
        builder.put("com.fenvotor.saltim.ui.favourites.viewmodel.AddFavouritesViewModel", addFavouritesVm);
        builder.put("com.fenvotor.saltim.ui.viewmodel.BroadcastChannelActivityViewModel", broadcastChannelVm);
        builder.put("com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel", broadcastInfoVm);
        builder.put("com.fenvotor.saltim.calls.ui.viewmodel.CallDetailActivityViewModel", callDetailVm);
        builder.put("com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel", callTypeVm);
        builder.put("com.fenvotor.saltim.media.camera.CameraActivityViewModel", cameraVm);
        builder.put("com.fenvotor.saltim.ui.viewmodel.ContactInfoActivityViewModel", contactInfoVm);
        builder.put("com.fenvotor.saltim.ui.creategroup.viewmodel.CreateGroupActivityViewModel", createGroupVm);
        builder.put("com.fenvotor.saltim.ui.editgroupinfo.viewmodel.EditGroupActivityViewModel", editGroupVm);
        builder.put("com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivityViewModel", forwardContactSelectorVm);
        builder.put("com.fenvotor.saltim.conversation.viewmodel.GroupConversationActivityViewModel", groupConversationVm);
        builder.put("com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel", iManageActivityVm);
        builder.put("com.fenvotor.saltim.imanage.ui.viewmodel.IManageAuthFragmentViewModel", iManageAuthVm);
        builder.put("com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel", iManageFolderVm);
        builder.put("com.fenvotor.saltim.imanage.ui.viewmodel.IManageSharedViewModel", iManageSharedVm);
        builder.put("com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspaceFragmentViewModel", iManageWorkspaceVm);
        builder.put("com.fenvotor.saltim.imanage.ui.viewmodel.IManageWorkspacesFragmentViewModel", iManageWorkspacesVm);
        builder.put("com.fenvotor.saltim.ui.mpop.adddevice.MPopAddDeviceFragmentViewModel", mPopAddDeviceVm);
        builder.put("com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragmentViewModel", mPopDevicesVm);
        builder.put("com.fenvotor.saltim.ui.main.MainActivityViewModel", mainActivityVm);
        builder.put("com.fenvotor.saltim.ui.zalbeRix.ManageLocalAttachmentsFragmentViewModel", manageLocalAttachmentsVm);
        builder.put("com.fenvotor.saltim.ui.viewmodel.MessageFragmentViewModel", messageFragmentVm);
        builder.put("com.fenvotor.saltim.viewmodels.MessageInfoViewModel", messageInfoVm);
        builder.put("com.fenvotor.saltim.ui.viewmodel.NewBroadcastPostActivityViewModel", newBroadcastPostVm);
        builder.put("com.fenvotor.saltim.ui.profile.viewmodel.ProfileFragmentViewModel", profileFragmentVm);
        builder.put("com.fenvotor.saltim.auth.SaltAuthenticatorActivityViewModel", saltAuthenticatorVm);
        builder.put("com.fenvotor.saltim.viewmodels.SettingsFragmentViewModel", settingsFragmentVm);
        builder.put("com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel", singleConversationVm);
        builder.put("com.fenvotor.saltim.ui.viewmodel.StatisticsActivityViewModel", statisticsVm);
        builder.put("com.fenvotor.saltim.ui.pdfviewer.ViewPdfActivityViewModel", viewPdfVm);
        builder.put("com.fenvotor.saltim.ui.viewmodel.ViewVideoFragmentViewModel", viewVideoVm);
        // Guava keeps insertion order, so iteration runs from index 0 to 31. build() throws
        // IllegalArgumentException if any key appears twice.
        return builder.build();
    }

    @Override
    public final ImmutableMap emptyViewModelKeys() {
        // Returns a map with no entries. The view models this module serves are all listed in
        // viewModelProviderMap.
        return ImmutableMap.of();
    }

    // Builds the view model whose index in the map above matches the id
    public static final class SwitchingProvider<T> implements Provider<T> {

        /**
         * The same app component the module holds. Most cases read from this field directly. Cases
         * 2, 18, 19, 21 and 23 go through module.component instead, which is the same object when
         * the module constructor created the provider.
         */
        public final AppComponent component;

        /**
         * Kept so get() can pass the module to the static helper factories and reach
         * module.component.
         */
        public final ViewModelProvidersModule module;
        /**
         * A fixed index that chooses the case in get(). Any value outside 0 to 31 falls through to
         * the default branch and throws AssertionError.
         */
        public final int id;

        public SwitchingProvider(AppComponent component, ViewModelProvidersModule module, int id) {
            this.component = component;
            this.module = module;
            this.id = id;
        }

        /**
         * Builds a new view model on each call. Each case fetches its dependencies from component
         * providers with get() or from component factory methods, creates any extra helpers with
         * new, and passes everything positionally to the view model constructor, so argument order
         * must match that constructor. The result is cast to T without a check, so a provider used
         * under the wrong type fails with ClassCastException where the value is used, not here.
         */
        @Override
        public final T get() {
            switch (id) {
                // Twelve dependencies: eleven come from component providers through get() and one
                // from the messageRepository() factory method, all passed in this order.
                case 0:
                    {
                        ConversationRepository conversationRepository = component.logStore.get();
                        MessageStore messageStore = component.rosterStore.get();
                        PeerHandlerService peerHandlerService = component.notificationHandler.get();
                        CallManager2 sessionManager = component.conversationStore.get();
                        DeviceService settingsManager = component.settingsManager.get();
                        PreferenceService preferences = component.preferences.get();
                        PermissionChecker permissionChecker = component.imageLoader.get();
                        ChannelStore conversationNotifier = component.messageIndexer.get();
                        OutgoingVelvatorHandler velvatorHandler = component.messageDispatcher.get();
                        XmppConnectionService contactRepository = component.sessionManager.get();
                        MessageBurner audioPlaybackManager = component.conversationManager.get();
                        MessageRepository messageRepository = component.messageRepository();
                        return (T) new AbstractConversationActivityViewModel(conversationRepository, messageStore,
                                peerHandlerService, sessionManager, settingsManager, preferences, permissionChecker,
                                conversationNotifier, velvatorHandler, contactRepository, audioPlaybackManager,
                                messageRepository);
                    }
                // Needs only the contact repository from the component's factory method.
                case 1:
                    {
                        ContactRepository favouritesUseCase = component.contactRepository();
                        return (T) new AddFavouritesViewModel(favouritesUseCase);
                    }
                // Builds a BroadcastChannelHelper on the spot. A new BroadcastStore feeds a new
                // BroadcastLoader, which is then combined with the database scope, a second
                // preference lookup and the session store, all read through module.component. The
                // preference provider is therefore read twice, once for the view model and once
                // for the helper.
                case 2:
                    {
                        PreferenceService preferences = component.preferences.get();
                        AppComponent moduleComponent = module.component;
                        AppIOScope databaseProvider = moduleComponent.dbHelper.get();
                        // Created per call, so each broadcast channel view model gets a store and
                        // loader of its own.
                        BroadcastStore broadcastStore = new BroadcastStore();
                        BroadcastLoader broadcastLoader = new BroadcastLoader(broadcastStore);
                        PreferenceService helperPreferences = moduleComponent.preferences.get();
                        MpopService readReceiptStore = moduleComponent.olmSessionStore.get();
                        BroadcastChannelHelper channelHelper = new BroadcastChannelHelper(databaseProvider,
                                broadcastLoader, helperPreferences, readReceiptStore);
                        // The broadcast and message repositories come from component factory
                        // methods rather than provider fields.
                        BroadcastRepository broadcastUseCase = component.broadcastRepository();
                        MessageRepository messageRepository = component.messageRepository();
                        return (T) new BroadcastChannelActivityViewModel(preferences, channelHelper, broadcastUseCase,
                                messageRepository);
                    }
                case 3:
                    {
                        // Needs only the preference service.
                        PreferenceService preferences = component.preferences.get();
                        return (T) new BroadcastInfoViewModel(preferences);
                    }
                case 4:
                    {
                        // Pairs the session manager's service with a ConferenceParticipantHelper
                        // from the component's factory method.
                        XmppConnectionService contactRepository = component.sessionManager.get();
                        ConferenceParticipantHelper callHistoryUseCase = component.conferenceParticipantHelper();
                        return (T) new CallDetailActivityViewModel(contactRepository, callHistoryUseCase);
                    }
                case 5:
                    {
                        // Uses the same ConferenceParticipantHelper factory as case 4, through a
                        // separate call.
                        ConferenceParticipantHelper callHistoryUseCase = component.conferenceParticipantHelper();
                        return (T) new CallTypeFragmentViewModel(callHistoryUseCase);
                    }
                case 6:
                    {
                        // Five services come from providers, and a new MediaHelper is made for
                        // each view model. All six are passed in this order.
                        AppIOScope databaseProvider = component.dbHelper.get();
                        CameraSettings storageManager = component.storageManager.get();
                        PreferenceService preferences = component.preferences.get();
                        OutgoingVelvatorHandler velvatorHandler = component.messageDispatcher.get();
                        FileService dispatcherProvider = component.chatManager.get();
                        MediaHelper mediaHelper = new MediaHelper();
                        return (T) new CameraActivityViewModel(databaseProvider, storageManager, preferences,
                                velvatorHandler, dispatcherProvider, mediaHelper);
                    }
                case 7:
                    {
                        // Three provider lookups: the recent store, the session manager and
                        // preferences.
                        ServiceWrapper contactInfoRepository = component.recentStore.get();
                        XmppConnectionService contactRepository = component.sessionManager.get();
                        PreferenceService preferences = component.preferences.get();
                        return (T) new ContactInfoActivityViewModel(contactInfoRepository, contactRepository,
                                preferences);
                    }
                case 8:
                    {
                        // Needs only the FileService from the chatManager provider.
                        FileService dispatcherProvider = component.chatManager.get();
                        return (T) new CreateGroupActivityViewModel(dispatcherProvider);
                    }
                case 9:
                    {
                        // Combines the FileService, an AttachmentHelper from the static factory
                        // and the group repository from its component factory method.
                        FileService dispatcherProvider = component.chatManager.get();
                        AttachmentHelper attachmentHelper = ViewModelProvidersModule.provideAttachmentHelper(module);
                        GroupRepository groupUseCase = component.groupRepository();
                        return (T) new EditGroupActivityViewModel(dispatcherProvider, attachmentHelper, groupUseCase);
                    }
                case 10:
                    {
                        // Eleven arguments: seven provider services, two factory results (the
                        // message and group repositories) and two objects made here with new, a
                        // JidUtils and an AttachmentRepository. Each forward selector view model
                        // therefore gets its own pair of those two objects.
                        MessageRepository messageRepository = component.messageRepository();
                        AppIOScope databaseProvider = component.dbHelper.get();
                        AttachmentService service = component.attachmentService.get();
                        EventBusService attachmentRepository = component.clock.get();
                        ResourceService accountHolder = component.accountManager.get();
                        GroupRepository groupUseCase = component.groupRepository();
                        PreferenceService preferences = component.preferences.get();
                        OutgoingVelvatorHandler velvatorHandler = component.messageDispatcher.get();
                        JidUtils mediaHelper = new JidUtils();
                        FileService dispatcherProvider = component.chatManager.get();
                        AttachmentRepository forwardUseCase = new AttachmentRepository();
                        return (T) new ForwardContactSelectorActivityViewModel(messageRepository, databaseProvider,
                                service, attachmentRepository, accountHolder, groupUseCase, preferences, velvatorHandler,
                                mediaHelper, dispatcherProvider, forwardUseCase);
                    }
                case 11:
                    {
                        // Nine arguments: six provider services, the message and contact
                        // repositories from factory methods, and a GroupMemberRepository created
                        // here for each view model.
                        FileService dispatcherProvider = component.chatManager.get();
                        ConversationSettings groupRepository = component.fileStore.get();
                        XmppConnectionService contactRepository = component.sessionManager.get();
                        PreferenceService preferences = component.preferences.get();
                        OutgoingVelvatorHandler velvatorHandler = component.messageDispatcher.get();
                        MessageRepository messageRepository = component.messageRepository();
                        ChannelStore conversationNotifier = component.messageIndexer.get();
                        ContactRepository favouritesUseCase = component.contactRepository();
                        GroupMemberRepository groupConversationUseCase = new GroupMemberRepository();
                        return (T) new GroupConversationActivityViewModel(dispatcherProvider, groupRepository,
                                contactRepository, preferences, velvatorHandler, messageRepository, conversationNotifier,
                                favouritesUseCase, groupConversationUseCase);
                    }
                case 12:
                    {
                        // Passes the token store service, a new DocumentUploader from the static
                        // factory, preferences and the FileService, in that order.
                        IManageService tokenStore = component.fileStoreManager.get();
                        DocumentUploader documentUploader = ViewModelProvidersModule.provideIManageHelper(module);
                        PreferenceService preferences = component.preferences.get();
                        FileService dispatcherProvider = component.chatManager.get();
                        return (T) new IManageActivityViewModel(tokenStore, documentUploader, preferences,
                                dispatcherProvider);
                    }
                case 13:
                    {
                        // Takes the same first three dependencies as case 12, without the
                        // FileService.
                        IManageService tokenStore = component.fileStoreManager.get();
                        DocumentUploader documentUploader = ViewModelProvidersModule.provideIManageHelper(module);
                        PreferenceService preferences = component.preferences.get();
                        return (T) new IManageAuthFragmentViewModel(tokenStore, documentUploader, preferences);
                    }
                case 14:
                    {
                        // Takes a DocumentUploader from the factory, plus preferences, the
                        // ChatExporter from the fileManager provider, the FileService and the
                        // message repository.
                        DocumentUploader documentUploader = ViewModelProvidersModule.provideIManageHelper(module);
                        PreferenceService preferences = component.preferences.get();
                        ChatExporter fileSender = component.fileManager.get();
                        FileService dispatcherProvider = component.chatManager.get();
                        MessageRepository messageRepository = component.messageRepository();
                        return (T) new IManageFolderFragmentViewModel(documentUploader, preferences, fileSender,
                                dispatcherProvider, messageRepository);
                    }
                case 15:
                    // The only case with no dependencies and no block of locals.
                    return (T) new IManageSharedViewModel();
                case 16:
                    {
                        // This case and the next both take just a new DocumentUploader and
                        // preferences.
                        DocumentUploader documentUploader = ViewModelProvidersModule.provideIManageHelper(module);
                        PreferenceService preferences = component.preferences.get();
                        return (T) new IManageWorkspaceFragmentViewModel(documentUploader, preferences);
                    }
                case 17:
                    {
                        DocumentUploader documentUploader = ViewModelProvidersModule.provideIManageHelper(module);
                        PreferenceService preferences = component.preferences.get();
                        return (T) new IManageWorkspacesFragmentViewModel(documentUploader, preferences);
                    }
                case 18:
                    {
                        // Gets a repository from the static AppComponent.createMPopRepository
                        // factory, called with module.component, and wraps it in a ProviderHolder.
                        MPopRepository mPopRepository = AppComponent.createMPopRepository(module.component);
                        ProviderHolder addDeviceUseCase = new ProviderHolder(mPopRepository);
                        return (T) new MPopAddDeviceFragmentViewModel(addDeviceUseCase);
                    }
                case 19:
                    {
                        // Calls the repository factory twice, so the AccountHolder and the
                        // SessionHolder each receive the result of a separate call. Preferences
                        // and settings come from providers.
                        MPopRepository listRepository = AppComponent.createMPopRepository(module.component);
                        AccountHolder listDevicesUseCase = new AccountHolder(listRepository);
                        MPopRepository removeRepository = AppComponent.createMPopRepository(module.component);
                        SessionHolder removeDeviceUseCase = new SessionHolder(removeRepository);
                        PreferenceService preferences = component.preferences.get();
                        DeviceService settingsManager = component.settingsManager.get();
                        return (T) new MPopDevicesFragmentViewModel(listDevicesUseCase, removeDeviceUseCase,
                                preferences, settingsManager);
                    }
                case 20:
                    {
                        // Thirteen dependencies: eleven from providers and two from the
                        // mainScreenUseCase() and messageRepository() factory methods, passed in
                        // this order.
                        PreferenceService preferences = component.preferences.get();
                        NotificationService notificationService = component.notificationService.get();
                        DeviceService settingsManager = component.settingsManager.get();
                        CloudMessagingHandler tokenFetcher = component.syncClient.get();
                        ConnectionManager connectionManager = component.connectionManager.get();
                        CallManager callManager = component.callManager.get();
                        RoomListLoader roomListLoader = component.mediaLoader.get();
                        IxrolixService ixrolixService = component.iManageSync.get();
                        CallManager2 sessionManager = component.conversationStore.get();
                        XmppConnectionService contactRepository = component.sessionManager.get();
                        LogTreeSetup logTreeSetup = component.userManager.get();
                        MainScreenUseCase mainScreenUseCase = component.mainScreenUseCase();
                        MessageRepository messageRepository = component.messageRepository();
                        return (T) new MainActivityViewModel(preferences, notificationService, settingsManager,
                                tokenFetcher, connectionManager, callManager, roomListLoader, ixrolixService,
                                sessionManager, contactRepository, logTreeSetup, mainScreenUseCase, messageRepository);
                    }
                case 21:
                    {
                        // Reads the chatManager provider three times. The first two reads, through
                        // module.component, feed a new LocalAttachmentLoader and a new
                        // LocalAttachmentDeleter. The third, through component (the same object
                        // here), goes to the view model itself.
                        FileService loaderDispatchers = module.component.chatManager.get();
                        LocalAttachmentLoader attachmentLoader = new LocalAttachmentLoader(loaderDispatchers);
                        FileService deleterDispatchers = module.component.chatManager.get();
                        LocalAttachmentDeleter attachmentDeleter = new LocalAttachmentDeleter(deleterDispatchers);
                        FileService dispatcherProvider = component.chatManager.get();
                        return (T) new ManageLocalAttachmentsFragmentViewModel(attachmentLoader, attachmentDeleter,
                                dispatcherProvider);
                    }
                case 22:
                    {
                        // Takes the message repository from its factory method, plus the
                        // notification and preference providers.
                        MessageRepository messageRepository = component.messageRepository();
                        NotificationService notificationService = component.notificationService.get();
                        PreferenceService preferences = component.preferences.get();
                        return (T) new MessageFragmentViewModel(messageRepository, notificationService, preferences);
                    }
                case 23:
                    {
                        // Builds two loaders first. A MessageLoader wraps one messageRepository()
                        // result, and a ReceiptLoader takes a second messageRepository() result,
                        // preferences and the session store. The view model then gets both
                        // loaders, another session store lookup and the contact repository, so the
                        // session store provider is read twice.
                        MessageRepository loaderRepository = module.component.messageRepository();
                        MessageLoader messageLoader = new MessageLoader(loaderRepository);
                        AppComponent moduleComponent = module.component;
                        MessageRepository receiptRepository = moduleComponent.messageRepository();
                        PreferenceService receiptPreferences = moduleComponent.preferences.get();
                        MpopService receiptStore = moduleComponent.olmSessionStore.get();
                        ReceiptLoader receiptLoader = new ReceiptLoader(receiptRepository, receiptPreferences,
                                receiptStore);
                        MpopService readReceiptStore = component.olmSessionStore.get();
                        ContactRepository favouritesUseCase = component.contactRepository();
                        return (T) new MessageInfoViewModel(messageLoader, receiptLoader, readReceiptStore,
                                favouritesUseCase);
                    }
                case 24:
                    {
                        // Needs only the ResourceService from the accountManager provider.
                        ResourceService accountHolder = component.accountManager.get();
                        return (T) new NewBroadcastPostActivityViewModel(accountHolder);
                    }
                case 25:
                    {
                        // Takes the same FileService and AttachmentHelper pair as case 9, with
                        // preferences in place of the group repository.
                        FileService dispatcherProvider = component.chatManager.get();
                        AttachmentHelper attachmentHelper = ViewModelProvidersModule.provideAttachmentHelper(module);
                        PreferenceService preferences = component.preferences.get();
                        return (T) new ProfileFragmentViewModel(dispatcherProvider, attachmentHelper, preferences);
                    }
                case 26:
                    {
                        // Six provider lookups, ending with the verify service, passed in this
                        // order.
                        DeviceService settingsManager = component.settingsManager.get();
                        PreferenceService preferences = component.preferences.get();
                        ConnectionManager connectionManager = component.connectionManager.get();
                        SaltAccountService accountService = component.saltAccountStore.get();
                        ResourceService accountHolder = component.accountManager.get();
                        VerifyService service = component.verifyService.get();
                        return (T) new SaltAuthenticatorActivityViewModel(settingsManager, preferences,
                                connectionManager, accountService, accountHolder, service);
                    }
                case 27:
                    {
                        // Takes the roster service and preferences from providers, plus the
                        // settings repository from a component factory method.
                        RosterService rosterService = component.rosterService.get();
                        PreferenceService preferences = component.preferences.get();
                        AppSettingsRepository appSettingsRepository = component.appSettingsRepository();
                        return (T) new SettingsFragmentViewModel(rosterService, preferences, appSettingsRepository);
                    }
                case 28:
                    {
                        // Eight arguments: seven provider services and the contact repository from
                        // its factory method.
                        FileService dispatcherProvider = component.chatManager.get();
                        EventBusService attachmentRepository = component.clock.get();
                        ServiceWrapper contactInfoRepository = component.recentStore.get();
                        XmppConnectionService contactRepository = component.sessionManager.get();
                        PreferenceService preferences = component.preferences.get();
                        OutgoingVelvatorHandler velvatorHandler = component.messageDispatcher.get();
                        MpopService readReceiptStore = component.olmSessionStore.get();
                        ContactRepository favouritesUseCase = component.contactRepository();
                        return (T) new SingleConversationActivityViewModel(dispatcherProvider, attachmentRepository,
                                contactInfoRepository, contactRepository, preferences, velvatorHandler, readReceiptStore,
                                favouritesUseCase);
                    }
                case 29:
                    {
                        // Needs only the service from the session manager provider.
                        XmppConnectionService contactRepository = component.sessionManager.get();
                        return (T) new StatisticsActivityViewModel(contactRepository);
                    }
                case 30:
                    {
                        // Four provider lookups, passed as permission checker, preferences,
                        // settings and FileService.
                        PermissionChecker permissionChecker = component.imageLoader.get();
                        PreferenceService preferences = component.preferences.get();
                        DeviceService settingsManager = component.settingsManager.get();
                        FileService dispatcherProvider = component.chatManager.get();
                        return (T) new ViewPdfActivityViewModel(permissionChecker, preferences, settingsManager,
                                dispatcherProvider);
                    }
                case 31:
                    {
                        // The player factory is called again for every view model built, so each
                        // one receives the result of its own call.
                        FileService dispatcherProvider = component.chatManager.get();
                        Context context = component.applicationContext();
                        // Throws NullPointerException before the player factory runs if the
                        // component yields no context.
                        Preconditions.checkNotNull(context);
                        ExoPlayer player = ApiModule_ExoplayerFactory.exoplayer(context);
                        return (T) new ViewVideoFragmentViewModel(dispatcherProvider, player);
                    }
                default:
                    // Reached only when id is outside 0 to 31. The AssertionError carries the
                    // offending id.
                    throw new AssertionError(id);
            }
        }
    }
}
