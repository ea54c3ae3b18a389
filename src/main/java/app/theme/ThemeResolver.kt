package app.theme

import app.calls.signaling.CallManager2
import peerhandler.PeerHandlerService

/**
 * What a screen needs to pick its status bar colour: the current call peer and whether that call
 * is still going on.
 */
class ThemeResolver(val callManager: CallManager2, val peerHandler: PeerHandlerService)
