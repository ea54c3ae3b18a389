/*
 * Fills the injected fields of a running service from the app component. InjectedService.onCreate
 * reaches injectService, which picks one of three typed methods by the service's runtime class.
 * Each typed method sets every field it handles from a provider's get() or a component method at
 * the moment of injection. The service passed to the constructor is kept, but the code here never
 * reads it.
 */
package app.di;

import android.app.Service;

import com.fenvotor.saltim.cloud.messaging.CloudMessagingListenerService;
import com.fenvotor.saltim.voip.CallManager;
import com.fenvotor.saltim.voip.ConferenceManager;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The component of one service. Each inject method fills the fields of one service type from the
 * app component.
 */
public final class ServiceComponentImpl implements ServiceComponent, GeneratedComponent {
  public final AppComponent component;

  public final Service service;

  public ServiceComponentImpl(AppComponent component, Service service) {
    this.component = component;
    this.service = service;
  }

  /**
   * Each field makes its own get() call, so rosterStore feeds two fields here, and whether they
   * share one object depends on that provider's scope.
   */
  public void injectCallManager(CallManager callManager) {
    callManager.xmppConnectionService = component.sessionManager.get();
    callManager.peerConnectionHelper = component.conversationStore.get();
    callManager.callEventBus = component.rosterStore.get();
    callManager.peerHandlerService = component.notificationHandler.get();
    callManager.callService = component.groupManager.get();
    callManager.screenLockManager = component.rosterStore.get();
    callManager.callAudioManager = component.avatarStore.get();
    callManager.callSoundEffectService = component.groupStore.get();
    callManager.callConnectionStatusService = component.groupSync.get();
    callManager.permissionService = component.imageLoader.get();
    callManager.systemService = component.fileStore.get();
    callManager.preferenceService = component.preferences.get();
  }

  public void injectConferenceManager(ConferenceManager conferenceManager) {
    // These two values come from component methods rather than from provider fields like the rest.
    conferenceManager.callLogManager = component.callRepository();
    conferenceManager.contactManager = component.contactRepository();
    conferenceManager.groupChatService = component.thumbnailStore.get();
    conferenceManager.roomProvider = component.mediaLoader.get();
    conferenceManager.proximityController = component.avatarStore.get();
    // rosterStore, avatarStore and several other providers also feed CallManager, so both service
    // types may hold the same objects if those providers are scoped.
    conferenceManager.wakeLockHolder = component.rosterStore.get();
    conferenceManager.webRtcComponents = component.conversationStore.get();
    conferenceManager.callState = component.groupSync.get();
    conferenceManager.contextHolder = component.fileStore.get();
    conferenceManager.speakerState = component.groupManager.get();
    conferenceManager.preferences = component.preferences.get();
    conferenceManager.chatNotifier = component.notificationService.get();
    conferenceManager.permissionChecker = component.imageLoader.get();
    conferenceManager.mpopManager = component.olmSessionStore.get();
    conferenceManager.mpopSender = component.olmMessageManager.get();
    conferenceManager.mpopIdProvider = component.saltAccountStore.get();
  }

  public void injectCloudMessagingListener(CloudMessagingListenerService cloudMessagingListenerService) {
    cloudMessagingListenerService.cloudMessagingHandler = component.syncClient.get();
  }

  /** Fills the fields of the given service through the inject method of its own type. */
  public void injectService(Service service) {
    // The first matching check wins, so a service that is an instance of more than one of these
    // types gets only the first method. A service of none of them gets no fields set.
    if (service instanceof CallManager) {
      injectCallManager((CallManager) service);
    } else if (service instanceof ConferenceManager) {
      injectConferenceManager((ConferenceManager) service);
    } else if (service instanceof CloudMessagingListenerService) {
      injectCloudMessagingListener((CloudMessagingListenerService) service);
    }
  }
}
