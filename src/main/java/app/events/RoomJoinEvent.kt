package app.events

import events.ConferenceInvite

/** Asks ConferenceManager to join the conference room of [invite]. */
class RoomJoinEvent(val invite: ConferenceInvite)
