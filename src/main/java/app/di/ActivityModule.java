/*
 * Holds one activity's retained scope over the app component: a lifecycle object and two audio
 * players, each built lazily and at most once per instance. Each binding is a SwitchingProvider
 * keyed by an int id and wrapped in DoubleCheck. The first get() builds the object from
 * AppComponent bindings, and later calls return that same object. Activity components are made
 * through ActivityComponentBuilder, which passes on this instance's AppComponent and
 * SavedStateHandleHolder together with the activity.
 */
package app.di;

import android.app.Activity;

import javax.inject.Provider;

import app.audio.AudioPlayer;
import app.audio.AudioPlayer2;
import app.calls.AttachmentRepository;
import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The activity-retained component: it outlives configuration changes of one activity and holds
 * the audio players its screens share. Every activity component and view model component of that
 * activity is built over it.
 */
public final class ActivityModule implements ActivityRetainedComponent, GeneratedComponent,
    ActivityComponentManager.ActivityComponentBuilderEntryPoint,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
  public final AppComponent component;

  public final SavedStateHandleHolder savedStateHandleHolder;

  public final ActivityModule self = this;

  public final Provider<ActivityRetainedLifecycle> lifecycle;

  /** The player of sent and received voice messages (id 1). */
  public final Provider<AudioPlayer2> audioPlayer;

  /** The player of a recording before it is sent (id 2). */
  public final Provider<AudioPlayer> audioPreviewPlayer;

  /**
   * Nothing is built here; each provider only records its id, and the app component's bindings are
   * first read when a provider's get() runs.
   */
  public ActivityModule(AppComponent component, SavedStateHandleHolder savedStateHandleHolder) {
    this.component = component;
    this.savedStateHandleHolder = savedStateHandleHolder;
    // DoubleCheck caches the first result under a lock, so two threads calling get() at once still
    // receive one shared object.
    this.lifecycle = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(this, 0));
    // The ids 0, 1 and 2 must match the case labels in SwitchingProvider.get(); a mismatch returns
    // an object of another type and fails with ClassCastException where it is used.
    this.audioPlayer = DoubleCheck.provider(new SwitchingProvider<AudioPlayer2>(this, 1));
    this.audioPreviewPlayer = DoubleCheck.provider(new SwitchingProvider<AudioPlayer>(this, 2));
  }

  @Override
  public ActivityComponentBuilder activityComponentBuilder() {
    // A fresh builder per call, so one builder's activity never reaches another builder's
    // component.
    return new ActivityComponentBuilder(this);
  }

  @Override
  public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
    return lifecycle.get();
  }

  /** Builds one activity's component over this retained component. */
  public static final class ActivityComponentBuilder
      implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {
    private final ActivityModule module;

    private Activity activity;

    ActivityComponentBuilder(ActivityModule module) {
      this.module = module;
    }

    @Override
    public ActivityComponentBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public ActivityComponentImpl build() {
      // Throws IllegalStateException when activity() was never called, before any component is
      // made.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityComponentImpl(module.component, module, module.savedStateHandleHolder, activity);
    }
  }

  public static final class SwitchingProvider<T> implements Provider<T> {
    private final ActivityModule module;

    private final int id;

    SwitchingProvider(ActivityModule module, int id) {
      this.module = module;
      this.id = id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
      // Read at get() time, so the players' dependencies are whatever the app component's
      // providers yield at first use.
      AppComponent component = module.component;
      switch (id) {
        case 0:
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
        case 1:
          // Each case constructs a new object on every call; sharing comes only from the
          // DoubleCheck wrapper set up in the constructor, and AttachmentRepository is made here
          // rather than taken from the graph.
          return (T) new AudioPlayer2(component.applicationContext(), component.notificationChannelManager.get(), component.pushNotifier.get(), component.messageRepository(), component.chatManager.get(), new AttachmentRepository());
        case 2:
          return (T) new AudioPlayer(component.applicationContext(), component.notificationChannelManager.get(), component.pushNotifier.get());
        default:
          // Any id outside 0 to 2 ends in an AssertionError carrying that id.
          throw new AssertionError(id);
      }
    }
  }
}
