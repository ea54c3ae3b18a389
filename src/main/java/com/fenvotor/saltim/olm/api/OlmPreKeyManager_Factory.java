/*
 * Supplies OlmPreKeyManager instances built on a MessageRepository obtained from an injected
 * provider. Each get call asks the provider again and constructs a new manager, while newInstance
 * serves callers that already hold a repository.
 */
package com.fenvotor.saltim.olm.api;

import javax.inject.Provider;

import app.messages.MessageRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class OlmPreKeyManager_Factory implements Provider<OlmPreKeyManager> {
  private final Provider<MessageRepository> messageRepositoryProvider;

  public OlmPreKeyManager_Factory(Provider<MessageRepository> messageRepositoryProvider) {
    this.messageRepositoryProvider = messageRepositoryProvider;
  }

  @Override
  public OlmPreKeyManager get() {
    // A new manager on every call; whether the repository is shared depends on the provider.
    return newInstance(messageRepositoryProvider.get());
  }

  public static OlmPreKeyManager_Factory create(
      Provider<MessageRepository> messageRepositoryProvider) {
    return new OlmPreKeyManager_Factory(messageRepositoryProvider);
  }

  public static OlmPreKeyManager newInstance(MessageRepository messageRepository) {
    return new OlmPreKeyManager(messageRepository);
  }
}
