/*
 * Posts one broadcast message's JSON to the server for its group and records the outcome. On
 * success the stored message is marked sent with a timestamp, its packet id is removed from the
 * unsent_edited_bcs preference set and a refresh event is posted. If keepUnsent is set, the
 * repository is then asked to post the next unsent broadcast. On failure the response is closed
 * and, when deleteOnFailure is set, the broadcast is deleted through PrefsHelper.
 */
package app.groupchat

import android.preference.PreferenceManager
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.BroadcastMessage
import app.events.BroadcastEvents
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.IOException
import java.util.Date
import java.util.HashSet

class SendBroadcastTask(private val broadcastMessage: BroadcastMessage, private val jsonObject: JSONObject, private val keepUnsent: Boolean, private val deleteOnFailure: Boolean) : Runnable {
    override fun run() {
        val response = ApiUtils.apiSendBroadcast(broadcastMessage.groupJid, jsonObject.toString())

        val respCode = response.code
        val respMessage = response.message

        if (response.isSuccessful) {
            try {
                val body = response.body!!
                // The body is read first, so an IOException here returns before the message is
                // marked sent, the preference changes or the next broadcast is chained.
                Timber.d("Sent broadcast: " + body.string() + " respCode:" + respCode + "respMessage:" + respMessage)
                broadcastMessage.setSentAt(Date())
                broadcastMessage.setState("sent")
                broadcastMessage.update()
                val prefs = PreferenceManager.getDefaultSharedPreferences(
                        SaltIMApplication.AppHelper.getInstance().applicationContext)
                val currentUnsentBCs = prefs.getStringSet("unsent_edited_bcs",
                        null)
                // A fresh set is filled from the stored one because the set returned by
                // getStringSet must not be changed in place. A missing or empty stored set leaves
                // it empty.
                val newUnsentBCs = HashSet<String>()
                if (currentUnsentBCs != null && currentUnsentBCs.isNotEmpty()) {
                    newUnsentBCs.addAll(currentUnsentBCs)
                }

                val packetId = broadcastMessage.packetId
                newUnsentBCs.remove(packetId)

                PreferenceManager
                        .getDefaultSharedPreferences(
                                SaltIMApplication.AppHelper.getInstance().applicationContext)
                        .edit().putStringSet("unsent_edited_bcs", newUnsentBCs).commit()

                EventBus.getDefault().post(BroadcastEvents.BroadcastRefreshEvent(broadcastMessage))
            } catch (e: IOException) {
                Timber.e(e)
                return
            }

            if (keepUnsent) {
                try {
                    SaltIMApplication.AppHelper.getInstance().broadcastRepository.postNextUnsent()
                } catch (e: IOException) {
                    Timber.e(e)
                }

            }
        } else {
            Timber.d("Failed to send broadcast: $respMessage code: $respCode")
            response.close()
            if (deleteOnFailure) {
                PrefsHelper.deleteBroadcast(broadcastMessage)
            }
        }
    }
}
