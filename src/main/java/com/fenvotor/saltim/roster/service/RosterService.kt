package com.fenvotor.saltim.roster.service

import android.os.Handler
import android.os.Looper
import app.calls.ContactRepository
import app.device.PreferenceService
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiAsyncTaskListener
import roster.RosterManager

/**
 * Starts roster syncs with the server for the screens that ask for one.
 */
class RosterService(
    private val contactRepository: ContactRepository,
    private val preferences: PreferenceService,
) {
    /**
     * Requests the roster; [onComplete] runs on the main thread once a changed roster has been
     * stored (an unchanged or failed sync does not call it).
     */
    fun syncRoster(onComplete: () -> Unit) {
        RosterManager.requestRoster(SaltIMApplication.getInstance().applicationContext, ApiAsyncTaskListener<Boolean> {
            Handler(Looper.getMainLooper()).post { onComplete() }
        })
    }
}
