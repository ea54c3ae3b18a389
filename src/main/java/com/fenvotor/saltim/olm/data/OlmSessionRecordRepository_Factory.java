/*
 * Supplies OlmSessionRecordRepository objects, which need no dependencies. create always hands
 * back the single factory held in InstanceHolder, while get builds a new repository each time.
 */
package com.fenvotor.saltim.olm.data;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class OlmSessionRecordRepository_Factory implements Provider<OlmSessionRecordRepository> {
  @Override
  public OlmSessionRecordRepository get() {
    return newInstance();
  }

  public static OlmSessionRecordRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OlmSessionRecordRepository newInstance() {
    return new OlmSessionRecordRepository();
  }

  // Loaded on the first call to create, which makes INSTANCE a lazily built singleton without
  // explicit locking.
  public static final class InstanceHolder {
    private static final OlmSessionRecordRepository_Factory INSTANCE = new OlmSessionRecordRepository_Factory();

    private InstanceHolder() {
    }
  }
}
