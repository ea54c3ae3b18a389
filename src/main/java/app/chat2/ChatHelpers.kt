/*
 * Stateless helpers used by chat screens. They hide the keyboard, copy text to the clipboard only
 * when a preference allows it, and turn objects into byte arrays with Java serialization and back.
 * They also format and compare timestamps, and start calls or conferences. isEditPending builds on
 * isBefore to compare a message's edit timestamps. Both call starters do the work only while XMPP
 * is connected and otherwise show a snackbar on the activity's content view.
 */
package app.chat2

import android.accounts.AccountManager
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.preference.PreferenceManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import app.events.ConferenceStartEvent
import app.ui.SnackbarUtils
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import org.greenrobot.eventbus.EventBus
import org.joda.time.format.DateTimeFormat
import timber.log.Timber
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ChatHelpers {
    @JvmStatic
    fun hideKeyboard(context: Context, view: View?) {
        // A null view does nothing.
        if (view != null) {
            val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun copyToClipboard(context: Context, messageToCopy: String?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
        // The preference defaults to false, so nothing is copied and no toast appears unless the
        // user has enabled it.
        val allowCopy = sharedPreferences.getBoolean("allow_text_copy_paste", false)
        if (allowCopy) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("msgToCopy", messageToCopy)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun deserialize(bos: ByteArray?): Any? {
        try {
            // use closes the stream after readObject returns. IOException and
            // ClassNotFoundException yield null, and any other exception propagates to the caller.
            ObjectInputStream(ByteArrayInputStream(bos)).use {
                return it.readObject()
            }
        } catch (e: IOException) {
            Timber.e("Failed to deserialize OlmAccount object: $e")
        } catch (e: ClassNotFoundException) {
            Timber.e("Failed to deserialize OlmAccount object: $e")
        }
        return null
    }

    fun getAccountManager(): AccountManager {
        return SaltIMApplication.getInstance().applicationContext
                .getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
    }

    @JvmStatic
    fun formatTimestamp(timestamp: Long): String {
        // Combines the device's short date pattern with a 24-hour time. The Long is accepted
        // because DateFormat.format takes any Number as epoch milliseconds.
        val result = SimpleDateFormat("${getLocalDatePattern()} HH:mm", Locale.getDefault()).format(timestamp)
        return result
    }

    fun getLocalDatePattern(): String {
        // The cast assumes the platform returns a SimpleDateFormat; otherwise it throws
        // ClassCastException.
        val dateFormat = android.text.format.DateFormat.getDateFormat(SaltIMApplication.getInstance().applicationContext) as SimpleDateFormat
        val result = dateFormat.toPattern()
        return result
    }

    @JvmStatic
    fun formatIsoDate(date: Date?): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // Setting UTC makes the literal 'Z' suffix match the printed time.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val result = dateFormat.format(date)
        return result
    }

    @JvmStatic
    fun isBefore(firstDateString: String?, secondDateString: String?): Boolean {
        // Any parse failure, including a null string, returns false, so unparseable input is never
        // treated as earlier.
        return try {
            val firstDate = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parseDateTime(firstDateString).toDate()
            val secondDate = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parseDateTime(secondDateString).toDate()
            firstDate.before(secondDate)
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun serialize(objToSerialize: Any?): ByteArray? {
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // The streams are in-memory and not closed; flush pushes buffered data into the byte
            // array before it is read.
            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(objToSerialize)
            objectOutputStream.flush()
            return byteArrayOutputStream.toByteArray()
        } catch (e: IOException) {
            Timber.e("Failed to serialize OlmAccount object: $e")
        }
        return null
    }

    @JvmStatic
    fun isEditPending(message: Message2?): Boolean {
        if (message == null) return false
        // && binds tighter than ||. An edit is pending when the message is unsent, when it was
        // edited but no edit was ever sent, or when the last sent edit is older than the edit
        // time. With latestEditSentTime null, isBefore fails to parse and returns false, so only
        // the middle test decides.
        return message.run { !isSent || editedTime != null && latestEditSentTime == null || isBefore(latestEditSentTime, editedTime) }
    }

    fun startCall2(activity: Activity, callContact: Contact, withVideo: Boolean?) {
        val contentView = activity.findViewById<View>(android.R.id.content)
        if (SaltIMApplication.AppHelper.isXmppConnected) {
            // Both !! here throw if the call manager or withVideo is null.
            val callManager = SaltIMApplication.getInstance().getCallManager()!!
            val recipientJid = callContact.jid
            val isVideoCall = withVideo!!
            Timber.i("[CALL-LOG] startCall() with contact: $recipientJid")
            // Monitoring is started first, and the call is only started once the manager reports
            // it is listening. Otherwise nothing further happens and no message is shown.
            callManager.startCallStateMonitoring()
            if (callManager.isListening) {
                callManager.initCall2(recipientJid, isVideoCall)
            }
        } else {
            val snackbar = SnackbarUtils.createSnackbar(contentView)
            snackbar?.show()
        }
    }

    @JvmStatic
    fun startConference(selectedContacts: java.util.HashSet<Contact?>, activity: Activity): Boolean {
        val contentView = activity.findViewById<View>(android.R.id.content)
        if (SaltIMApplication.AppHelper.isXmppConnected) {
            val conferenceManager = SaltIMApplication.getInstance().getConferenceManager()!!
            val callState = conferenceManager.speakerState
            // The speaker is forced off before the conference starts, both in the state and in the
            // proximity controller.
            if (callState != null) {
                callState.isSpeakerOn = false
                val proxController = conferenceManager.proximityController
                proxController?.setSpeakerOn(false)
            }
            conferenceManager.registerListeners()
            // The start event goes out only while phone state is being listened to, yet true is
            // returned whenever XMPP is connected.
            if (conferenceManager.phoneStateListening) {
                Timber.v("[CONF-CALL-LOG] Starting Conference")

                EventBus.getDefault().post(ConferenceStartEvent(selectedContacts))
            }
            return true
        } else {
            val snackbar = SnackbarUtils.createSnackbar(contentView)
            snackbar?.show()
        }
        // Reached only when disconnected, after the snackbar.
        return false
    }
}
