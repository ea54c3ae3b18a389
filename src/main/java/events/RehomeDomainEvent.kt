package events

/**
 * The server asked to re-home this client to [domain]. Posted sticky until the user has been asked.
 */
class RehomeDomainEvent(val domain: String) {
    /** The domain, under the name the main screen uses. */
    val newProfile: String
        get() = domain
}
