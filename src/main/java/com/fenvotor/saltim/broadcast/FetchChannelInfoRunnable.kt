package com.fenvotor.saltim.broadcast

import com.fenvotor.saltim.api.ApiUtils
import timber.log.Timber
import java.io.IOException

/** Fetches one channel's details from the server and stores them as the channel list does. */
class FetchChannelInfoRunnable(private val jid: String) : Runnable {
    override fun run() {
        try {
            val response = ApiUtils.apiGetChannelInfoForJid(jid)
            if (response.isSuccessful) {
                BroadcastHelper.parseBroadcastInfo(response)
            } else {
                Timber.d("Failed to fetch channel info for %s: %d", jid, response.code)
                response.close()
            }
        } catch (e: IOException) {
            Timber.e("Failed to fetch channel info for $jid: $e")
        }
    }
}
