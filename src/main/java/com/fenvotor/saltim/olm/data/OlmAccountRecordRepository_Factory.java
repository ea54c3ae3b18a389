/*
 * Supplies OlmAccountRecordRepository objects, which need no dependencies. create always returns
 * one shared factory from InstanceHolder, yet get still builds a new repository on every call.
 */
package com.fenvotor.saltim.olm.data;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class OlmAccountRecordRepository_Factory implements Provider<OlmAccountRecordRepository> {
  @Override
  public OlmAccountRecordRepository get() {
    return newInstance();
  }

  public static OlmAccountRecordRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OlmAccountRecordRepository newInstance() {
    return new OlmAccountRecordRepository();
  }

  // The JVM initializes this nested class on first access, so INSTANCE is created lazily the first
  // time create is called.
  public static final class InstanceHolder {
    private static final OlmAccountRecordRepository_Factory INSTANCE = new OlmAccountRecordRepository_Factory();

    private InstanceHolder() {
    }
  }
}
