/*
 * Builds, posts and removes the app's notifications for one-to-one and conference calls, incoming
 * rings, joined groups and backup or restore progress. The create methods only return a
 * Notification; callers post it themselves, while showIncomingCallNotification and
 * showJoinedGroupNotification post through the NotificationManager directly. Fixed ids separate
 * the kinds: 1 for the ongoing call, 5 for outgoing, 6 and 7 for incoming one-to-one and
 * conference rings, and 3 tagged by group jid. The shared vibrator and mediaPlayer are started by
 * showIncomingCallNotification and stopped by the two incoming-call cancel methods, so one of
 * those should follow every ring.
 */
package com.fenvotor.saltim

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.receivers.EventBusReceiver
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import com.fenvotor.saltim.voip.ConferenceRoom

import java.io.IOException

import app.calls.signaling.CallManager2

import events.CallEndedEvent

import org.greenrobot.eventbus.EventBus

import fenvotor.com.saltim.R

import timber.log.Timber

import callevents.EndCallEvent
import events.ConferenceMuteEvent
import events.ConferenceEvent
import callevents.MuteEvent

/**
 * Builds, shows and cancels the application's notifications.
 */
object NotificationHelper {

    /**
     * Flags shared by the call and group PendingIntents; on Android 12 (S) and later the platform
     * requires an explicit mutability flag, so FLAG_IMMUTABLE is added there, while
     * FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
     */
    @JvmField
    val PENDING_INTENT_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }

    /**
     * Read once, when the object is first touched, from the application instance; it stays null
     * where the service is unavailable, and each use checks that.
     */
    @JvmField
    val vibrator = SaltIMApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    @JvmField
    var mediaPlayer: MediaPlayer? = null

    /**
     * Cancel a notification with an id.
     */
    @JvmStatic
    fun cancelNotification(notificationId: Int, context: Context) {
        // Removes only an untagged notification; one posted with a tag, such as the joined-group
        // one, needs its tag to be cancelled.
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancel(notificationId)
    }

    /**
     * Create an ongoing call notification with end call and mute actions.
     */
    @JvmStatic
    fun createOngoingCallNotification(context: Context,
                                       notificationTitle: String,
                                       startTime: Long,
                                       isMuted: Boolean,
                                       intent: Intent?,
                                       broadcastEndCallPendingIntent: Intent,
                                       broadcastMutePendingIntent: Intent): Notification {
        // Returns the notification without posting it; the caller supplies the three intents, and
        // createOngoingConferenceNotification is one such caller.
        Timber.i("[NOT-MGR] createOngoingCallNotification")
        Timber.i("[NOTIFICATIONS] Creating ongoing call notification. Filter level: ${getInterruptionFilterDescription(context)}")
        val notificationChannel = "call_ongoing_notifications"

        val icon = R.drawable.ic_call_ongoing

        // Create button that when pressed sends us a broadcast to end the call
        val endCallPendingIntent = PendingIntent.getBroadcast(context, broadcastEndCallPendingIntent.hashCode(), broadcastEndCallPendingIntent, PENDING_INTENT_FLAGS)

        // Create a button to mute/un-mute
        val muteResId = if (isMuted) R.string.mute_off else R.string.mute_on
        // The label and icon show the opposite of the current state: when isMuted is true the
        // action offers to turn mute off, otherwise to turn it on.
        val muteIcon = if (isMuted) R.drawable.ic_mute_off_notification else R.drawable.ic_mute_on_notification
        // The intent's hashCode is the request code, so the end and mute broadcasts get separate
        // PendingIntents even if their intents differ only in extras.
        val mutePendingIntent = PendingIntent.getBroadcast(context, broadcastMutePendingIntent.hashCode(), broadcastMutePendingIntent, PENDING_INTENT_FLAGS)

        // Used as the notification's timestamp, so the shade shows when the call began rather than
        // when this notification was built.
        val callTimerBase = startTime

        // Ongoing keeps the notification from being swiped away; PRIORITY_MAX governs only before
        // Android 8, where channel importance takes over.
        val builder = NotificationCompat.Builder(context, notificationChannel)
            .setContentTitle(context.getString(R.string.call_status_ongoing))
            .setContentText(notificationTitle)
            .setSmallIcon(icon)
            .setColor(ContextCompat.getColor(context, R.color.positive))
            .setWhen(callTimerBase)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .addAction(R.drawable.ic_call_end, context.getString(R.string.call_end), endCallPendingIntent)
            .addAction(muteIcon, context.getString(muteResId), mutePendingIntent)

        // Open the given activity when the notification is tapped
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means a later activity PendingIntent with
            // code 0 and a filter-equal intent replaces these extras.
            val activity = PendingIntent.getActivity(context, 0, intent, PENDING_INTENT_FLAGS)
            builder.setContentIntent(activity)
        }

        return builder.build()
    }

    /**
     * Builds the one-to-one call notification from a CallPeer, deriving the caller name, mute
     * state and all three intents itself; unlike the ongoing variant it sets no start timestamp
     * and puts mute before end.
     */
    @JvmStatic
    fun createCallNotification(context: Context, callPeer: CallManager2.CallPeer): Notification {
        Timber.i("[NOT-MGR] createOngoingCallNotification")
        Timber.i("[NOTIFICATIONS] Creating ongoing call notification. Filter level: ${getInterruptionFilterDescription(context)}")
        val notificationChannel = "call_ongoing_notifications"

        // The peer's jid is resolved to a display name through the application's contact
        // repository, and that name becomes the notification text.
        val callerName = SaltIMApplication.getInstance().contactRepository.getDisplayName(callPeer.peerJid)
        val isMuted = callPeer.muted

        // The call screen is opened for the peer's jid.
        val intent = CallActivity.createStartIntent(context, callPeer.peerJid)
        val broadcastEndCallIntent = EventBusReceiver.createEventIntent(context, EndCallEvent())
        // The MuteEvent carries the mute state at build time, so the notification must be rebuilt
        // after each toggle for its action to match.
        val broadcastMuteIntent = EventBusReceiver.createEventIntent(context, MuteEvent(isMuted))

        val icon = R.drawable.ic_call_outgoing

        // Create button that when pressed sends us a broadcast to end the call
        val endCallPendingIntent = PendingIntent.getBroadcast(context, broadcastEndCallIntent.hashCode(), broadcastEndCallIntent, PENDING_INTENT_FLAGS)

        // Create a button to mute/un-mute
        val muteResId = if (isMuted) R.string.mute_off else R.string.mute_on
        val muteIcon = if (isMuted) R.drawable.ic_mute_off_notification else R.drawable.ic_mute_on_notification
        // As with the end action, distinct request codes from hashCode keep the two broadcast
        // PendingIntents apart.
        val mutePendingIntent = PendingIntent.getBroadcast(context, broadcastMuteIntent.hashCode(), broadcastMuteIntent, PENDING_INTENT_FLAGS)

        val builder = NotificationCompat.Builder(context, notificationChannel)
            .setContentTitle(context.getString(R.string.call_status_ongoing))
            .setContentText(callerName)
            .setSmallIcon(icon)
            .setColor(ContextCompat.getColor(context, R.color.positive))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .addAction(muteIcon, context.getString(muteResId), mutePendingIntent)
            .addAction(R.drawable.ic_call_end, context.getString(R.string.call_end), endCallPendingIntent)

        // Here the content intent is never null, so tapping always opens the call screen for this
        // peer.
        val activity = PendingIntent.getActivity(context, 0, intent, PENDING_INTENT_FLAGS)
        builder.setContentIntent(activity)

        return builder.build()
    }

    /**
     * Create ongoing conference call notification.
     */
    @JvmStatic
    fun createOngoingConferenceNotification(context: Context, conference: ConferenceRoom): Notification {
        // Delegates to createOngoingCallNotification, passing the room jid as the notification
        // text and the conference's own end and mute events.
        Timber.i("[NOTIFICATIONS] Creating ongoing conference notification. Filter level: ${getInterruptionFilterDescription(context)}")
        // Create an intent used for the actual conference call
        val conferenceJid = conference.roomJid
        val startTime = conference.startTime
        val isMuted = conference.isMuted()

        // A started conference reopens with its start time, participants and config-form setting;
        // otherwise a plain intent marked EXTRA_OUTGOING_MODE is used.
        val intent = if(conference.conferenceStarted) {
            ConferenceCallActivity.ConferenceCallIntents.createReopenIntent(context,
                conferenceJid,
                startTime,
                conference.participantsByJid,
                conference.useConfigForm)
        } else {
            val intent = Intent(context, ConferenceCallActivity::class.java)
            intent.putExtra("EXTRA_OUTGOING_MODE", true)
            intent
        }

        // ConferenceEvent and ConferenceMuteEvent are wrapped by EventBusReceiver so the
        // notification buttons reach the conference logic through broadcasts.
        val broadcastEndCallIntent = EventBusReceiver.createEventIntent(context, ConferenceEvent())
        val broadcastMuteIntent = EventBusReceiver.createEventIntent(context, ConferenceMuteEvent(isMuted))

        // Example: a muted started conference yields a title of call_status_ongoing, text of its
        // jid, a timestamp of its startTime and an action offering mute_off.
        return createOngoingCallNotification(context, conferenceJid, startTime, isMuted, intent,  broadcastEndCallIntent, broadcastMuteIntent)
    }

    /**
     * Uses the application context, so it can be called without a Context; the cancel runs before
     * the event is posted.
     */
    @JvmStatic
    fun cancelOngoingNotification() {
        Timber.i("[NOTIFICATIONS] Cancelling ongoing call notification")
        Timber.i("[NOT-MGR] cancelOngoingNotification")

        // Id 1 is the ongoing-call notification. Every call here also hands a CallEndedEvent to
        // EventBus.getDefault().h.
        cancelNotification(1, SaltIMApplication.getInstance().applicationContext)
        EventBus.getDefault().post(CallEndedEvent())
    }

    /**
     * Removes id 5 only; unlike the ongoing cancel it posts no event and touches neither ringtone
     * nor vibration.
     */
    @JvmStatic
    fun cancelOutgoingNotification() {
        Timber.i("[NOTIFICATIONS] Cancelling outgoing call notification.")
        Timber.i("[NOT-MGR] cancelOutgoingNotification")
        cancelNotification(5, SaltIMApplication.getInstance().applicationContext)
    }

    /**
     * Stops the ring that showIncomingCallNotification started, then removes id 6; the conference
     * variant below does the same for id 7.
     */
    @JvmStatic
    fun cancelIncomingP2PCallNotification(context: Context) {
        Timber.i("[NOTIFICATIONS] Cancelling incoming p2p notification. Filter level: ${getInterruptionFilterDescription(context)}")
        Timber.i("[NOT-MGR] cancelIncomingP2PCallNotification")
        Timber.i("[NOT-MGR] cancelIncomingCallNotification")
        // Cancelling also ends the repeating vibration pattern, which otherwise runs until
        // cancelled.
        if (vibrator != null) {
            vibrator!!.cancel()
        }

        // The player is stopped but kept, not released; the next incoming call releases it before
        // making a new one.
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.stop()
        }

        // Id 6 assumes the one-to-one ring was posted with that id through
        // showIncomingCallNotification's id argument.
        cancelNotification(6, context)
    }

    /**
     * Identical to the one-to-one cancel except for id 7, so either one silences whatever ring is
     * playing, since both share one player and vibrator.
     */
    @JvmStatic
    fun cancelIncomingConferenceCallNotification(context: Context) {
        Timber.i("[NOTIFICATIONS] Cancelling incoming conference call notification. Filter level: ${getInterruptionFilterDescription(context)}")
        Timber.i("[NOT-MGR] cancelIncomingConferenceCallNotification")
        Timber.i("[NOT-MGR] cancelIncomingCallNotification")
        if (vibrator != null) {
            vibrator!!.cancel()
        }

        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.stop()
        }

        cancelNotification(7, context)
    }

    /**
     * Show an incoming call notification and start ringing and vibrating.
     */
    @JvmStatic
    fun showIncomingCallNotification(context: Context,
                               id: Int,
                               activityPendingIntent: Intent,
                               answerIntent: Intent,
                               endCallIntent: Intent,
                               title: String,
                               callerName: String?,
                               iconResId: Int) {
        // Posts under the caller's id; tapping the body and answering use separate request codes 0
        // and 1 so both activity intents survive together.
        Timber.i("[NOT-MGR] notifyIncomingCall")
        Timber.i("[NOTIFICATIONS] notifyIncomingCall()")
        val notificationChannel = "incoming_call_notifications"

        // Start call activity
        val activityPendingIntent1 = PendingIntent.getActivity(context, 0, activityPendingIntent, PENDING_INTENT_FLAGS)

        // Answer call button
        val answerCallPendingIntent = PendingIntent.getActivity(context, 1, answerIntent, PENDING_INTENT_FLAGS)

        // End call button
        val endCallReq = endCallIntent.hashCode()
        // The reject button is a broadcast, not an activity, so rejecting does not open any
        // screen.
        val endCallPendingIntent = PendingIntent.getBroadcast(context, endCallReq, endCallIntent, PENDING_INTENT_FLAGS)

        // Vibrate if the call activity allows it
        if (vibrator != null && CallActivity.shouldVibrateOnRing(context, vibrator)) {
            // USAGE_ALARM lets the vibration follow alarm rules rather than notification rules.
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()
            // The pattern 0, 500, 500 with repeat index 1 starts at once, then loops 500 ms on and
            // 500 ms off until vibrator.cancel is called.
            vibrator!!.vibrate(longArrayOf(0L, 500L, 500L), 1, audioAttributes)
        }

        // Sound plays only in normal ringer mode; in silent or vibrate mode only the vibration
        // above may run.
        val audioManager =  context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // A ring already playing is left alone, so a second incoming notification does not
            // restart the tone.
            if (mediaPlayer ==  null || !mediaPlayer!!.isPlaying) {

                val ringtone: Uri? =
                    RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)

                // Any earlier, stopped player is released before a fresh one replaces it in the
                // shared field.
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer()
                try {

                    mediaPlayer!!.isLooping = true
                    mediaPlayer!!.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build()
                    )

                    // Falls back from the user's chosen ringtone to the system default URI, and
                    // only if both are null to the bundled raw ringtone.
                    val alert = ringtone ?: Settings.System.DEFAULT_RINGTONE_URI

                    // Both URI cases share one setDataSource call; only the raw-resource path
                    // needs a file descriptor with offset and length.
                    if (alert != null) {

                        mediaPlayer!!.setDataSource(context, alert)
                    } else  {

                        // The descriptor is closed right after setDataSource, which is allowed
                        // because the player keeps its own reference.
                        val resources = context.resources
                        val afd = resources.openRawResourceFd(R.raw.incoming_ringtone_long)
                        if (afd != null) {

                            mediaPlayer!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                            afd.close()
                        }
                    }

                    // prepare is synchronous, so start runs only once the data source is ready.
                    mediaPlayer!!.prepare()
                    mediaPlayer!!.start()
                } catch (e: IOException) {

                    // Only IOException is caught; the notification is still posted below even when
                    // the ring cannot play.
                    Timber.e(e)
                }
            }
        }

        // Build and send
        val n = NotificationCompat.Builder(context, notificationChannel)
            .setContentTitle(title)
            .setContentText(callerName)
            .setSmallIcon(iconResId)
            .setOngoing(true)
            .setColor(ContextCompat.getColor(context, R.color.positive))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(activityPendingIntent1, true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(R.drawable.ic_call_end, context.getString(R.string.reject), endCallPendingIntent)
            .addAction(R.drawable.ic_call, context.getString(R.string.call_answer_label), answerCallPendingIntent)
            .build()

        // The notification uses CATEGORY_CALL and a full-screen intent, so it can appear as a
        // full-screen incoming-call screen.
        showNotification(context, id, n)
    }

    /**
     * Posts a tapped-to-open notice that the user joined a group, unless the group is muted.
     */
    @JvmStatic
    fun showJoinedGroupNotification(context: Context, group: Group2) {

        Timber.w("MSG-NOTIF -> creating joined group notification for group id: ${group.id} ${getInterruptionFilterDescription(context)}")
        Timber.i("[NOTIFICATIONS] Creating joined group notification. Filter level: ${getInterruptionFilterDescription(context)}")
        // Returning here skips the alarm cancel and the post, so a muted group leaves no trace.
        if (group.muted) {
            Timber.d("Ignore notification, group is muted")
            return
        }

        // Broadcast groups open the channel screen and other groups open the group conversation,
        // each keyed by the group's jid.
        val activityPendingIntent = if (group.broadcast) {
            BroadcastChannelActivity.createIntent(
                context,
                group.jid
            )
        } else {
            GroupConversationActivity.newIntent(
                context,
                group.jid
            )
        }

        val activityPendingIntent1 = PendingIntent.getActivity(context, 0, activityPendingIntent, PENDING_INTENT_FLAGS)

        // Cancel any alarm set with this pending intent
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancels any alarm registered with an equal PendingIntent, meaning the same request code
        // 0 and a filter-equal intent.
        alarmManager.cancel(activityPendingIntent1)

        // Auto-cancel clears it on tap, and DEFAULT_ALL applies the default sound, vibration and
        // lights.
        val builder = NotificationCompat.Builder(context, "msg_notifications")
            .setContentTitle(context.getString(R.string.notification_joined_new_group_title))
            .setContentText(context.getString(R.string.notification_joined_new_group_body))
            .setContentIntent(activityPendingIntent1)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)


        val notification = builder.build()

        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        // Tagging with the jid gives each group its own slot under id 3, so a second join of the
        // same group replaces its entry while other groups keep theirs.
        notificationManager.notify(group.jid, 3, notification)
    }

    /**
     * Posts without a tag, so only an untagged cancel with the same id, such as
     * cancelNotification, removes it.
     */
    @JvmStatic
    fun showNotification(
        context: Context,
        notificationId: Int,
        notification: Notification
    ) {
        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Create a human readable version of the interruption filter.
     */
    @JvmStatic
    fun getInterruptionFilterDescription(context : Context) : String {
        // The result is used only in log messages to record the Do Not Disturb state when a
        // notification is created or cancelled.
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val currentFilter = mNotificationManager.currentInterruptionFilter

        // Example: with Do Not Disturb set to priority-only this returns the
        // INTERRUPTION_FILTER_PRIORITY text; an unlisted value falls to the last branch.
        return when (currentFilter) {
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> "NotificationFilter => InterruptionFilter.UNKNOWN"
            NotificationManager.INTERRUPTION_FILTER_ALL -> "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_ALL"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_PRIORITY"
            NotificationManager.INTERRUPTION_FILTER_NONE -> "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_NONE"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_ALARMS"
            else -> "NotificationFilter => Unknown filter value"
        }
    }

    /**
     * Create a backup/restore progress notification.
     */
    @JvmStatic
    fun createBackupRestoreNotification(context : Context,
                                        titleResId: Int,
                                        statusResId: Int,
                                        iconResId: Int,
                                        progress: Int,
                                        progressMax: Int): Notification {
        // Returns a notification that opens the backup screen; the caller posts it and rebuilds it
        // to move the progress.
        Timber.i("[NOTIFICATIONS] Creating backup/restore notification. Filter level: ${getInterruptionFilterDescription(context)}")
        val BACKUP_NOTIFICATION_CHANNEL = "backup_restore_notifications"

        val intent = Intent(context,  BackupActivity::class.java)
        // This uses FLAG_IMMUTABLE alone, without FLAG_UPDATE_CURRENT, so an existing matching
        // PendingIntent is reused unchanged.
        val flags = PendingIntent.FLAG_IMMUTABLE
        val activity = PendingIntent.getActivity(context, 0, intent, flags)

        val builder = NotificationCompat.Builder(context, BACKUP_NOTIFICATION_CHANNEL)
            .setContentTitle(context.getString(titleResId))
            .setContentText(context.getString(statusResId))
            .setSmallIcon(iconResId)
            .setColor(ContextCompat.getColor(context, R.color.positive))
            .setContentIntent(activity)
            .setTicker(context.getString(statusResId))

        builder.setContentText(context.getString(statusResId))
        // Determinate progress; for example 30 of 120 fills a quarter of the bar, and a
        // progressMax of 0 shows no bar.
        builder.setProgress(progressMax, progress, false)
        return builder.build()
    }
}
