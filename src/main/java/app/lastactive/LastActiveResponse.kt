package app.lastactive

/** When the contact was last active, in milliseconds; 0 while the contact is online. */
data class LastActiveResponse(val timestamp: Long)
