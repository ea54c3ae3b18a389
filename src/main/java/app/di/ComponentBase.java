/*
 * Declares every binding of the app-wide graph as an abstract method, which AppComponent
 * implements, and maps the entry-point interfaces onto those methods. The final getters keep no
 * state: each forwards to one abstract method chosen by return type, so an entry point receives
 * exactly what the matching binding yields. Hilt's managers use retainedComponentBuilder() and
 * serviceComponentBuilder() to build child components. BaseApplication calls injectMembers() once
 * from onCreate().
 */
package app.di;

import android.content.Context;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.api.HelloTask;
import com.fenvotor.saltim.api.service.HelloService;
import com.fenvotor.saltim.db.SaltDatabaseHelper;
import com.fenvotor.saltim.olm.api.OlmNetworkUtils;
import com.fenvotor.saltim.olm.api.OlmPreKeyManager;
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository;
import com.fenvotor.saltim.voip.ConferenceRoom;

import java.util.Set;

import app.appsettings.AppSettingsRepository;
import app.backup.BackupScheduler;
import app.broadcast.BroadcastMessageService;
import app.calls.ContactRepository;
import app.calls.signaling.CallManager2;
import app.chat.ConnectionManager;
import app.chat.MessageDeps;
import app.chat.MessageHandler;
import app.chat.MessageProcessor;
import app.chat.XmppConnectionService;
import app.device.DeviceInfoProvider;
import app.device.PreferenceService;
import app.messages.MessageRepository;
import app.messaging.MpopService;
import app.saltaccount.SaltAccountService;
import app.unsent.UnsentStanzaStore;
import app.upgrade.UpgradeChecker;
import app.velvator.IncomingMessageListener;
import app.velvator.IncomingStanzaProcessor;
import app.velvator.VelvatorMessageHandlers;
import app.voip.call.CallStateFlags;
import app.xmpp.groupupdate.JidResolver;
import peerhandler.PeerHandlerService;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.components.SingletonComponent;
import net.ixrino.ConnectivityMonitor;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The application-wide component as Hilt's runtime and the app's entry points see it. AppComponent
 * supplies every binding; the entry-point methods that callers name differently are answered here
 * by type from those bindings.
 */
public abstract class ComponentBase implements SingletonComponent, GeneratedComponent,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    ServiceComponentManager.ServiceComponentBuilderEntryPoint,
    FragmentGetContextFix.FragmentGetContextFixEntryPoint,
    HelloTask.ReportDeviceInfoEntryPoint,
    ConferenceRoom.ConferenceDependencies,
    ConnectionManager.ConnectionComponent,
    SaltDatabaseHelper.PreferenceServiceProvider {

  /**
   * Each abstract accessor is answered by AppComponent; whether a call returns a shared instance
   * or a new one depends on that binding, not on anything here.
   */
  public abstract MpopService mpopService();

  public abstract AppSettingsRepository appSettingsRepository();

  /**
   * The application Context, which ActivityModule and FragmentComponentImpl read through
   * AppComponent to build audio players and attachment helpers.
   */
  public abstract Context applicationContext();

  public abstract MessageHandler mailbox();

  public abstract BackupScheduler backupManager();

  public abstract VelvatorMessageHandlers velvatorMessageHandlers();

  /**
   * The builder it returns needs a SavedStateHandleHolder before build(), or build() throws
   * IllegalStateException.
   */
  public abstract ActivityRetainedComponentBuilder retainedComponentBuilder();

  public abstract DeviceInfoProvider deviceInfoProvider();

  public abstract MessageProcessor messageProcessor();

  public abstract UnsentStanzaStore settingsReader();

  public abstract XmppConnectionService xmppConnectionService();

  public abstract IncomingMessageListener groupVelvatorProcessor();

  public abstract HelloService helloService();

  public abstract ContactRepository contactRepository();

  public abstract PeerHandlerService peerHandlerService();

  /**
   * Read by FragmentGetContextFix through its entry point; the set's contents come from
   * AppComponent's bindings.
   */
  public abstract Set<Boolean> getDisableFragmentGetContextFix();

  public abstract IncomingStanzaProcessor velvatorMessageProcessor();

  public abstract MessageDeps messageDeps();

  public abstract JidResolver jidResolver();

  public abstract BroadcastMessageService broadcastMessageService();

  public abstract OlmAccountRecordRepository olmAccountRecordRepository();

  public abstract OlmNetworkUtils olmNetworkUtils();

  public abstract ConnectivityMonitor connectivityMonitor();

  public abstract PreferenceService preferenceService();

  public abstract CallManager2 callManager();

  public abstract MessageRepository messageRepository();

  public abstract CallStateFlags callStateFlags();

  public abstract SaltAccountService saltAccountService();

  /** Fills the application's injected fields. */
  public abstract void injectMembers(SaltIMApplication application);

  public abstract OlmPreKeyManager olmPreKeyManager();

  public abstract UpgradeChecker upgradeChecker();

  /**
   * Lets ServiceComponentManager build a service's component from this graph.
   */
  public abstract ServiceComponentBuilder serviceComponentBuilder();

  // ConferenceRoom.ConferenceDependencies

  @Override
  public final MpopService getAccountManager() {
    // getStorage() forwards to the same mpopService(), so two differently named entry points share
    // one binding.
    return mpopService();
  }

  @Override
  public final ContactRepository getContactService() {
    return contactRepository();
  }

  @Override
  public final CallStateFlags getConferenceState() {
    return callStateFlags();
  }

  // ConnectionManager.ConnectionComponent

  @Override
  public final CallManager2 getSessionListener() {
    // The entry-point name and the returned type differ: callers asking for a session listener get
    // the CallManager2 binding.
    return callManager();
  }

  @Override
  public final PeerHandlerService getCallManager() {
    // getCallManager() answers with PeerHandlerService, while the CallManager2 binding goes to
    // getSessionListener(). The return types declared by ConnectionManager.ConnectionComponent fix
    // which accessor each getter must call.
    return peerHandlerService();
  }

  @Override
  public final XmppConnectionService getConnectionHolder() {
    return xmppConnectionService();
  }

  @Override
  public final IncomingStanzaProcessor getRosterSyncListener() {
    // Forwards to velvatorMessageProcessor(), of type IncomingStanzaProcessor;
    // groupVelvatorProcessor() below is a different binding, of type IncomingMessageListener.
    return velvatorMessageProcessor();
  }

  @Override
  public final JidResolver getServicesManager() {
    return jidResolver();
  }

  @Override
  public final IncomingMessageListener getChatStateListener() {
    return groupVelvatorProcessor();
  }

  @Override
  public final VelvatorMessageHandlers getUnsentResender() {
    return velvatorMessageHandlers();
  }

  @Override
  public final MessageDeps getMessageAddressHandler() {
    return messageDeps();
  }

  @Override
  public final MessageHandler getStanzaHandler() {
    return mailbox();
  }

  @Override
  public final MessageProcessor getStanzaSyncListener() {
    return messageProcessor();
  }

  @Override
  public final BroadcastMessageService getBroadcastSender() {
    return broadcastMessageService();
  }

  @Override
  public final MpopService getStorage() {
    return mpopService();
  }

  @Override
  public final ConnectivityMonitor getNetworkMonitor() {
    return connectivityMonitor();
  }

  @Override
  public final PreferenceService getPreferenceService() {
    return preferenceService();
  }

  @Override
  public final UnsentStanzaStore getUnsentStanzaStore() {
    // The unsent stanza store is reached through settingsReader(); the accessor's name and its
    // type differ.
    return settingsReader();
  }

  @Override
  public final MessageRepository getMessageStore() {
    return messageRepository();
  }

  @Override
  public final OlmPreKeyManager getPreKeyManager() {
    // The same OlmPreKeyManager binding that olmPreKeyManager() exposes to other callers.
    return olmPreKeyManager();
  }
}
