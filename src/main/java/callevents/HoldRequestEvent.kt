package callevents

/** Asks to put the call on [hold] or to resume it. */
class HoldRequestEvent(val hold: Boolean)
