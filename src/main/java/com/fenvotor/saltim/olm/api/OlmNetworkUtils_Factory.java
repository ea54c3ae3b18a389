/*
 * Builds OlmNetworkUtils for dependency injection from two providers, one for the session record
 * repository and one for the account record repository. get asks both providers for an instance on
 * every call and passes them to newInstance, so each call builds a new OlmNetworkUtils. create
 * wraps the providers in a factory, and newInstance builds directly from repositories already in
 * hand.
 */
package com.fenvotor.saltim.olm.api;

import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository;
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class OlmNetworkUtils_Factory implements Provider<OlmNetworkUtils> {
  // Held as a provider, not an instance, so a repository is fetched each time get runs.
  private final Provider<OlmSessionRecordRepository> olmSessionRecordRepositoryProvider;

  private final Provider<OlmAccountRecordRepository> olmAccountRecordRepositoryProvider;

  public OlmNetworkUtils_Factory(
      Provider<OlmSessionRecordRepository> olmSessionRecordRepositoryProvider,
      Provider<OlmAccountRecordRepository> olmAccountRecordRepositoryProvider) {
    this.olmSessionRecordRepositoryProvider = olmSessionRecordRepositoryProvider;
    this.olmAccountRecordRepositoryProvider = olmAccountRecordRepositoryProvider;
  }

  @Override
  public OlmNetworkUtils get() {
    // The session repository comes first and the account repository second, matching the parameter
    // order of the OlmNetworkUtils constructor.
    return newInstance(olmSessionRecordRepositoryProvider.get(), olmAccountRecordRepositoryProvider.get());
  }

  public static OlmNetworkUtils_Factory create(
      Provider<OlmSessionRecordRepository> olmSessionRecordRepositoryProvider,
      Provider<OlmAccountRecordRepository> olmAccountRecordRepositoryProvider) {
    return new OlmNetworkUtils_Factory(olmSessionRecordRepositoryProvider, olmAccountRecordRepositoryProvider);
  }

  public static OlmNetworkUtils newInstance(OlmSessionRecordRepository olmSessionRecordRepository,
      OlmAccountRecordRepository olmAccountRecordRepository) {
    // Passes both repositories straight to the constructor, with no null checks here.
    return new OlmNetworkUtils(olmSessionRecordRepository, olmAccountRecordRepository);
  }
}
