package app.wrapper

import app.store.ChatStore

/**
 * Exposes the given ChatStore unchanged through its public service property.
 */
class ServiceWrapper (val service: ChatStore)
