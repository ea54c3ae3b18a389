package app.delivery

/**
 * The delivery filter the message handler is built with (AppComponent's DeliveryStore). No caller
 * calls a member of it, so it holds nothing.
 */
class DeliveryStore
