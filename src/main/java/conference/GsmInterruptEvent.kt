package conference

/** A phone (GSM) call interrupted the conference. */
class GsmInterruptEvent
