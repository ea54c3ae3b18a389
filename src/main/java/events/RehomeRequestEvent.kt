package events

/**
 * The user accepted the re-home to [newProfile]; the application loads that domain's broker config.
 */
class RehomeRequestEvent(val newProfile: String)
