/*
 * Fills the fields of each fragment type from two graphs: long-lived bindings from AppComponent,
 * and activity-tied ones from the ActivityComponentImpl of the fragment's activity. Each inject
 * method assigns public fields directly. Provider-backed values are fetched with get() at
 * injection time, while RosterCircleRepository and AttachmentHelper are constructed anew for every
 * injection. The view model factory is not held here but requested from the activity component on
 * each call. Two fragment types receive nothing beyond their view models.
 */
package app.di;

import androidx.fragment.app.Fragment;

import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragment;

import app.calls.RosterCircleRepository;
import app.contacts.AccountFragmentInjector;
import app.contacts.BaseContactFragment;
import app.contacts.ChatFragmentInjector;
import app.contacts.CirclesFragment;
import app.contacts.ContactListFragment;
import app.contacts.ContactListFragmentInjector;
import app.contacts.FavouritesFragment;
import app.contacts.FragmentInjectTarget;
import app.contacts.FragmentInjectorEntryPoint;
import app.contacts.ConversationFragment;
import app.contacts.ConversationFragmentInjector;
import app.contacts.GroupFragmentInjector;
import app.contacts.InviteFragment;
import app.contacts.InviteFragmentInjector;
import app.contacts.ProfileFragment;
import app.contacts.ProfileFragmentInjector;
import app.contacts.MessagesFragment;
import app.contacts.SettingsFragment;
import app.contacts.SettingsFragmentInjector;
import app.attachments.AttachmentHelper;
import app.fragment.FragmentInjector;
import app.gallery.ProfileSettingsFragment;
import app.gallery.ProfileSettingsFragmentInjector;
import app.hilt.DevicesFragmentInjector;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The component of one fragment. Each inject method fills the fields of one fragment type from the
 * app component and the activity component the fragment is attached to.
 */
public final class FragmentComponentImpl implements FragmentComponent, GeneratedComponent,
    DefaultViewModelFactories.FragmentEntryPoint, ContactListFragmentInjector,
    AccountFragmentInjector, ChatFragmentInjector, GroupFragmentInjector, SettingsFragmentInjector,
    FragmentInjectorEntryPoint, DevicesFragmentInjector, FragmentInjector, ProfileFragmentInjector,
    ConversationFragmentInjector, InviteFragmentInjector, ProfileSettingsFragmentInjector {
  public final AppComponent component;

  public final ActivityModule module;

  public final ActivityComponentImpl activityComponent;

  public final Fragment fragment;

  /**
   * All four arguments are stored as given with no null check, so a null component fails only when
   * an inject method reaches it.
   */
  public FragmentComponentImpl(AppComponent component, ActivityModule module,
      ActivityComponentImpl activityComponent, Fragment fragment) {
    this.component = component;
    this.module = module;
    this.activityComponent = activityComponent;
    this.fragment = fragment;
  }

  /** Fragments share their activity's view model factory. */
  @Override
  public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
    // Asked anew on every call, so fragments get whatever the activity component currently builds
    // for its view models.
    return activityComponent.createViewModelMap();
  }

  @Override
  public void inject(ContactListFragment contactListFragment) {
    contactListFragment.contactRepository = component.contactRepository();
    // Both fields are set for every ContactListFragment; the preferences value is fetched from its
    // provider at the moment of injection.
    contactListFragment.preferences = component.preferences.get();
  }

  @Override
  public void inject(BaseContactFragment baseContactFragment) {
    baseContactFragment.contactRepository = component.contactRepository();
    baseContactFragment.preferenceService = component.preferences.get();
    // The circles page also reads the stored roster circles.
    if (baseContactFragment instanceof CirclesFragment) {
      ((CirclesFragment) baseContactFragment).rosterCircleRepository = new RosterCircleRepository();
    }
  }

  @Override
  public void inject(FavouritesFragment favouritesFragment) {
    favouritesFragment.contactRepository = component.contactRepository();
    favouritesFragment.preferenceService = component.preferences.get();
  }

  /** The broadcasts tab: a plain MessagesFragment listing the channels. */
  @Override
  public void inject(MessagesFragment messagesFragment) {
    // The adapter depends on the runtime type: a FragmentInjectTarget, the chats list, gets the
    // conversation adapter, and any other MessagesFragment, such as the broadcasts tab, gets the
    // broadcast adapter. For example, inject(FragmentInjectTarget) casts and lands here, the
    // instanceof test is true, and the conversation adapter's provider is read.
    messagesFragment.adapter = messagesFragment instanceof FragmentInjectTarget
        ? activityComponent.getConversationAdapter().get() : activityComponent.getBroadcastMessageAdapter().get();
    // The remaining fields are the same for both kinds of list.
    messagesFragment.messageHistoryClearer = component.conversationManager.get();
    messagesFragment.groupRepository = component.groupRepository();
    messagesFragment.contactRepository = component.contactRepository();
    messagesFragment.messageRepository = component.messageRepository();
    messagesFragment.recipientResolver = component.thumbnailStore.get();
  }

  /** The chats list is a MessagesFragment with the same fields, listing the conversations. */
  @Override
  public void inject(FragmentInjectTarget fragmentInjectTarget) {
    // The cast makes the compiler choose the MessagesFragment overload, so this method does not
    // call itself. An object that is not a MessagesFragment fails with ClassCastException.
    inject((MessagesFragment) fragmentInjectTarget);
  }

  @Override
  public void inject(SettingsFragment settingsFragment) {
    // Each app-level service is fetched from its provider here, once per injection; the three
    // dialog fields below come from the activity component instead.
    settingsFragment.notificationService = component.notificationService.get();
    settingsFragment.deviceService = component.settingsManager.get();
    settingsFragment.preferenceService = component.preferences.get();
    settingsFragment.messageRepository = component.messageRepository();
    settingsFragment.resourceService = component.accountManager.get();
    settingsFragment.diagnosticsService = component.deviceManager.get();
    settingsFragment.mpopService = component.olmSessionStore.get();
    settingsFragment.saltAccountService = component.saltAccountStore.get();
    settingsFragment.timberTreeProvider = component.userStore.get();
    settingsFragment.biometricService = component.reportHandler.get();
    // These depend on the attached activity, so a settings fragment must be injected through the
    // component of its own activity.
    settingsFragment.dialog = activityComponent.createSettingsManager();
    settingsFragment.chooseAutoLockDialog = activityComponent.getAutoLockDialog().get();
    settingsFragment.burnLogsDialog = activityComponent.getBurnLogsDependencies().get();
  }

  @Override
  public void inject(ProfileFragment profileFragment) {
    // fileService comes from the chatManager provider, as in ConversationFragment and
    // ProfileSettingsFragment.
    profileFragment.fileService = component.chatManager.get();
    profileFragment.preferenceService = component.preferences.get();
    profileFragment.outgoingVelvatorHandler = component.messageDispatcher.get();
    profileFragment.permissionChecker = component.imageLoader.get();
  }

  @Override
  public void inject(ConversationFragment conversationFragment) {
    conversationFragment.fileService = component.chatManager.get();
  }

  @Override
  public void inject(InviteFragment inviteFragment) {
    inviteFragment.preferenceService = component.preferences.get();
  }

  @Override
  public void inject(ProfileSettingsFragment profileSettingsFragment) {
    // devSettingsService comes from the activity component; the other fields come from app-wide
    // providers.
    profileSettingsFragment.devSettingsService = activityComponent.createAccountManager();
    profileSettingsFragment.resourceService = component.accountManager.get();
    profileSettingsFragment.deviceService = component.settingsManager.get();
    profileSettingsFragment.preferenceService = component.preferences.get();
    profileSettingsFragment.saltAccountService = component.saltAccountStore.get();
    // A new AttachmentHelper per injection, built from the application context, the profile store
    // and the preferences; other fragments do not share it.
    profileSettingsFragment.helperService = new AttachmentHelper(component.applicationContext(),
        component.profileStore.get(), component.preferences.get());
    profileSettingsFragment.fileService = component.chatManager.get();
    profileSettingsFragment.permissionService = component.imageLoader.get();
    profileSettingsFragment.lockScreenPauseService = component.tokenStore.get();
  }

  /** The devices fragment has only its view model. */
  @Override
  public void injectDevicesFragment(MPopDevicesFragment mPopDevicesFragment) {
  }

  /** The add-device fragment has only its view model. */
  @Override
  public void inject() {
  }
}
