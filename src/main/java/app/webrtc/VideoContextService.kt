package app.webrtc

import org.webrtc.EglBase

/** The one EGL context that the call's camera capture and video renderers share. */
class VideoContextService {
    private val eglBase: EglBase by lazy { EglBase.create() }

    fun eglBaseContext(): EglBase.Context = eglBase.eglBaseContext
}
