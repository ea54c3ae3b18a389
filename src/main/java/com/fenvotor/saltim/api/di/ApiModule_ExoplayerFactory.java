/*
 * Supplies an ExoPlayer for injection. get() resolves a Context from its provider and hands it to
 * the static exoplayer method, which asks ApiModule.INSTANCE to build the player. The factory
 * caches nothing, so every get() asks the module again.
 */
package com.fenvotor.saltim.api.di;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiModule_ExoplayerFactory implements Provider<ExoPlayer> {
  private final Provider<Context> contextProvider;

  public ApiModule_ExoplayerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ExoPlayer get() {
    return exoplayer(contextProvider.get());
  }

  /**
   * Static counterpart of the constructor; the Context provider is not read until get().
   */
  public static ApiModule_ExoplayerFactory create(Provider<Context> contextProvider) {
    return new ApiModule_ExoplayerFactory(contextProvider);
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static ExoPlayer exoplayer(Context context) {
    ExoPlayer exoplayer = ApiModule.INSTANCE.exoplayer(context);
    Preconditions.checkNotNullFromProvides(exoplayer);
    return exoplayer;
  }
}
