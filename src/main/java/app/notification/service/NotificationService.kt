/*
 * Composes, posts and cancels the app's call and message notifications. Cancelling goes through
 * the NotificationManager held by systemService and, when notification policy access is granted,
 * also switches the ringer to silent and zeroes the notification stream. The missed-call path
 * posts a notification that opens the launcher, then a MissedCallEvent on the event bus a second
 * later. Text and preview helpers turn a Message2 into notification strings. The companion builds
 * a back-stack pending intent that puts MainActivity under a given intent.
 */
package app.notification.service

import ui.hasAttachment
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import app.calls.AttachmentRepository
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.files.FileService
import app.files.HandleProvider
import app.files.TextUtilsService
import app.messages.MessageRepository
import app.scope.AppIOScope
import app.ui.datetime.ConversationSettings
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.api.service.NotificationRaisedNotifierService
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.main.MainActivity
import app.broadcast.BroadcastMessageService
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.device.DeviceService
import app.device.PreferenceService
import app.resources.ResourceService
import fenvotor.com.saltim.R
import timber.log.Timber
import app.events.EventBusService
import events.MissedCallEvent

class NotificationService(

    val context: Context,
    val systemService: ConversationSettings,
    val resourceService: ResourceService,
    private val deviceService: DeviceService,
    val appIOScope: AppIOScope,
    val senderNameResolver: MessageRepository,
    private val eventBusService: EventBusService,
    val contactRepository: ContactRepository,
    val conversationRepository: GroupRepository,
    val preferenceService: PreferenceService,
    private val attachmentRepository: AttachmentRepository,
    private val fileService: FileService,
    val notificationRaisedNotifierService: NotificationRaisedNotifierService,
    private val textUtilsService: TextUtilsService,
    private val identityService: HandleProvider,
    val broadcastMessageService: BroadcastMessageService,

) {

    private val notificationState = PrefsHelper()

    /**
     * Removes the untagged notification with id 10. Only when stopAlertSound is true does it also
     * silence the device. Example: cancelCallNotification(false) just clears the notification and
     * leaves ringer and volume alone.
     */
    fun cancelCallNotification(stopAlertSound: Boolean) {

        Timber.i("BROADCAST - CANCEL Notification for id: %s", 10)

        getNotificationManager().cancel(10)

        if (!stopAlertSound) {
            return
        }
        Timber.i("BROADCAST - CANCEL ALERT SOUND")
        val manager: NotificationManager = systemService.notificationManager

        val audioManager: AudioManager = systemService.audioManager

        // Sound settings change only with notification policy access. Without it the notification
        // is still cancelled, but ringer mode and volume stay as they were.
        if (manager.isNotificationPolicyAccessGranted) {

            audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, AudioManager.FLAG_ALLOW_RINGER_MODES)
        }

    }

    /**
     * Cancels by the tag "message_notifications" plus id, so it matches only a notification posted
     * with that same tag and id. Unlike the call variant, it always goes on to silence the device
     * when policy access allows.
     */
    fun cancelMessageNotification(id: Int) {
        Timber.i("Message - CANCEL Notification for id: %s", id)
        getNotificationManager().cancel("message_notifications", id)
        Timber.i("Message - CANCEL ALERT SOUND")
        val manager: NotificationManager = systemService.notificationManager
        val audioManager: AudioManager = systemService.audioManager

        if (manager.isNotificationPolicyAccessGranted) {

            audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, AudioManager.FLAG_ALLOW_RINGER_MODES)
        }

    }

    fun createMissedCallNotification() {
        val interruptionFilter = systemService.notificationManager.currentInterruptionFilter
        Timber.i(
            "[NOTIFY] Creating missed call notification: " + when (interruptionFilter) {
                NotificationManager.INTERRUPTION_FILTER_ALARMS -> "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_ALARMS"
                NotificationManager.INTERRUPTION_FILTER_ALL -> "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_ALL"
                NotificationManager.INTERRUPTION_FILTER_NONE -> "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_NONE"
                NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_PRIORITY"
                NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> "NotificationFilter => InterruptionFilter.UNKNOWN"
                else -> "NotificationFilter => Unknown filter value"
            }
        )

        val intent = Intent(context, LauncherActivity::class.java)
        // NEW_TASK lets the activity start from this non-activity context. CLEAR_TOP with
        // SINGLE_TOP brings an existing launcher instance forward, clearing activities above it,
        // rather than creating a second one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any equal pending intent already
        // registered and replaces its extras.
        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = systemService.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancels any alarm scheduled with an equal pending intent before the notification goes
        // out.
        alarmManager.cancel(pendingIntent)
        val builder = NotificationCompat.Builder(context, "call_notifications")
            .setContentTitle(resourceService.getString(R.string.notification_missed_call_title))
            .setContentText(resourceService.getString(R.string.missed_call))
            .setSmallIcon(R.drawable.ic_notification_call_missed)
            .setColor(ContextCompat.getColor(context, R.color.negative))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)


        NotificationHelper.showNotification(context, 2, builder.build())

        // GlobalScope ties this delayed post to no caller's lifecycle, so the event still goes out
        // about a second later even if the caller is gone.
        GlobalScope.launch {
            delay(1000)

            eventBusService.post(MissedCallEvent())
        }
    }

    /**
     * Later checks overwrite earlier ones: critical beats mention, which beats the default.
     * Example: a critical message whose body contains the user's handle gets the critical text.
     * With the sender setting on, that becomes the text, a space, the "from" string, a space and
     * the sender name.
     */
    fun buildNotificationText(message: Message2): String {
        var text = resourceService.getString(R.string.notification_new_msg_body)

        // A plain substring test, so the handle anywhere in the body, even inside a longer word,
        // counts as a mention.
        if (message.body.contains(identityService.handleProvider.getMyHandle())) {
            text = resourceService.getString(R.string.mentioned_in_chat)
        }

        if (message.critical) {
            text = resourceService.getString(R.string.new_critical_message)
        }

        // The sender is left out unless this preference is explicitly true.
        val showSender = PrefsHelper.getBoolean2("show_message_sender_in_notifications", false);

        return if (showSender) {
            StringBuilder(text).run {
                append(" ")
                append(resourceService.getString(R.string.from))
                append(" ")
                append(senderNameResolver.getSenderName(message))
                toString()
            }
        } else {
            text
        }
    }


    /**
     * Falls back to the message's text preview when there is no attachment or the repository
     * returns none. Otherwise the first matching check picks the label, in the order image, audio,
     * video, PDF, then generic, so a PDF gets the file label.
     */
    fun buildNotificationPreview(message: Message2): String {
        val attachment = if (message.hasAttachment()) {
            attachmentRepository.loadAttachment(message.attachment_id.toLong())
        } else {
            null
        }

        return if (attachment == null) {

            textUtilsService.getPreviewText(message)

        } else if (fileService.isDecodableImage(attachment)) {
            resourceService.getString(R.string.notification_preview_image)
        } else if (AttachmentUtils.isAudio(attachment.mime)) {
            resourceService.getString(R.string.notification_preview_audio)
        } else if (fileService.isVideoMime(attachment.mime)) {
            resourceService.getString(R.string.notification_preview_video)
        } else if (fileService.isPdfMime(attachment.mime)) {
            resourceService.getString(R.string.notification_preview_file)
        } else {
            resourceService.getString(R.string.notification_preview_attachment_generic)
        }
    }

    fun getNotificationManager(): NotificationManager {
        return systemService.notificationManager
    }

    /**
     * Whether notifications posted to the given channel will be shown
     */
    fun isChannelEnabled(channelId: String): Boolean {
        // An empty id returns false before any system query.
        if (channelId.isEmpty()) {
            return false
        }

        val notificationManagerCompat = NotificationManagerCompat.from(context)

        // App-wide notifications are switched off
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            return false
        }

        // A channel that doesn't exist comes back null and is treated as enabled.
        val channel = notificationManagerCompat.getNotificationChannel(channelId)

        // Check the channel isn't disabled by the user
        return channel == null || channel.importance != 0
    }

    companion object {
        /**
         * Both arguments are force-unwrapped, so a null context or intent throws
         * NullPointerException. The stack is the manifest parent chain of
         * SingleConversationActivity, then MainActivity with EXTRA_SHOW_TAB set to 0, then the
         * given intent on top, which opens first.
         */
        fun buildPendingIntent(context: Context?, intent: Intent?): PendingIntent? {

            val stackBuilder = TaskStackBuilder.create(context!!)
            stackBuilder.addParentStack(SingleConversationActivity::class.java)

            // So that back goes to the MainActivity
            stackBuilder.addNextIntent(Intent(context, MainActivity::class.java).putExtra("EXTRA_SHOW_TAB", 0))

            stackBuilder.addNextIntent(intent!!)

            // Every call uses request code 0, so equal stacks share one pending intent and
            // FLAG_UPDATE_CURRENT lets the latest extras win.
            return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        }
    }

}
