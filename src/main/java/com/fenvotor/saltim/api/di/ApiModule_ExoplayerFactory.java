package com.fenvotor.saltim.api.di;

import android.content.Context;

import com.google.android.exoplayer2.j_2;

import e1.o_2;

import jf.a_2;

/**
 * Each get() reads a Context from the provider and asks ApiModule for a new player.
 */
public final class ApiModule_ExoplayerFactory implements a_2<j_2> {
  private final a_2<Context> contextProvider;

  public ApiModule_ExoplayerFactory(a_2<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public j_2 get() {
    return exoplayer(contextProvider.get());
  }

  public static ApiModule_ExoplayerFactory create(a_2<Context> contextProvider) {
    return new ApiModule_ExoplayerFactory(contextProvider);
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static j_2 exoplayer(Context context) {
    j_2 exoplayer = ApiModule.INSTANCE.exoplayer(context);
    o_2.d(exoplayer);
    return exoplayer;
  }
}
