package app.chat

/**
 * The burn scheduling state kept by the incoming message handler; expired messages are burned
 * when the handler is created and each later one is scheduled by BurnDelayReceiver.
 */
class BurnSchedulerState
