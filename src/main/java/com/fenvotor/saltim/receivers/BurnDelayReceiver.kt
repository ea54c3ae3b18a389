/*
 * Deletes self-destructing messages when their burn alarm fires, and schedules those alarms. The
 * intent carries either a packet id for a one-to-one message or a correlation id for a group
 * message, and onReceive picks its branch from that. The companion object sorts a message into P2P
 * or group by whether its group jid resolves to a known group. It then books an exact wall-clock
 * alarm at the burn time that sends such an intent back to this receiver.
 */
package com.fenvotor.saltim.receivers

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import callbacks.CallbackRunnable
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import events.MessageDeletedEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Date
import java.util.concurrent.Executors

@SuppressLint("BinaryOperationInTimber") class BurnDelayReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        // A group intent whose correlation id was null also reads as null here. It then finds no
        // "id" extra, so nothing is deleted.
        if (intent.getStringExtra("correlation_id") == null) { //is a P2P message
            intent.getStringExtra("id")?.run {
                // When no stored message has this packet id, for instance because it was already
                // removed, nothing is deleted or posted.
                val message: Message2? = DatabaseManager.getMessageDao().queryBuilder().where(
                    MessageDao.Properties.Packet_id.eq(this),
                ).limit(1).unique() // copies of one message (one per recipient jid) share the packet id
                if (message != null) {
                    Timber.i("[BURN-DELAY-RECEIVER] Deleting P2P message with packetId: $this")
                    SaltIMApplication.getInstance().messageRepository.deleteByPacketId(this)
                    EventBus.getDefault().post(MessageDeletedEvent(this))
                }
            }
        } else {
            Timber.i("[BURN-DELAY-RECEIVER]Deleting Group message")
            val correlationId = intent.getStringExtra("correlation_id")
            var allRead = 0
            val messages: MutableList<Message2> =
                SaltIMApplication.getInstance().messageRepository.findByCorrelationId(correlationId)
            val now = Date()
            // Count the copies that have been read and whose burn time has passed
            messages.forEach {
                // A copy counts only if it was read and its burn time is strictly past. Example:
                // with three copies, two read and overdue and one unread, allRead is 2 of 3, so
                // nothing is deleted.
                if (it.read_time == null || it.burn_time.time >= now.time) return@forEach
                allRead++
            }
            // With no matching copies both sides are zero, so the delete step still runs.
            if (allRead == messages.size) {
                Timber.i("[BURN-DELAY-RECEIVER] Deleting group message with correlationId: $correlationId")
                correlationId?.run {
                    SaltIMApplication.getInstance().messageRepository.deleteByCorrelationId(this)
                    EventBus.getDefault().post(MessageDeletedEvent(this))
                }
            }
        }
        // Runs on a new single-thread executor after either branch, whether or not anything was
        // deleted.
        Executors.newSingleThreadExecutor().execute(CallbackRunnable(context))
    }

    companion object BurnScheduler {
        /**
         * P2P and group burns each share one alarm, so only the next due message of each kind is
         * scheduled: at start-up, and again after every burn.
         */
        @JvmStatic
        fun loadBurnDelay(context: Context) {
            // Only read messages with a positive burn delay and a future burn time qualify. They
            // are sorted soonest first, so each firstOrNull picks the earliest due message of its
            // kind.
            val pending = DatabaseManager.getMessageDao().queryBuilder().where(
                MessageDao.Properties.Read_time.isNotNull(),
                MessageDao.Properties.Burn_delay.gt(0),
                MessageDao.Properties.Burn_time.gt(Date())
            ).orderAsc(MessageDao.Properties.Burn_time).list()
            pending.firstOrNull { SaltIMApplication.getInstance().groupRepository.getGroupByJid(it.group_jid) == null }
                ?.let { scheduleP2PBurn(context, it) }
            pending.firstOrNull { SaltIMApplication.getInstance().groupRepository.getGroupByJid(it.group_jid) != null }
                ?.let { scheduleGroupBurn(context, it) }
        }

        @JvmStatic
        fun scheduleBurn(context: Context, message: Message2){
            // Each kind shares one PendingIntent, so this replaces any alarm already pending for
            // that kind, even one due earlier.
            if(SaltIMApplication.getInstance().groupRepository.getGroupByJid(message.group_jid) == null) scheduleP2PBurn(context, message)
            else scheduleGroupBurn(context, message)
        }

        fun scheduleP2PBurn(context: Context, message: Message2) {
            Timber.i("[BURN-DELAY-RECEIVER] ScheduleP2PBurn for message packetID:${message.packet_id}")
            val intent = Intent(context, BurnDelayReceiver::class.java).putExtra("id", message.packet_id)
            // Request code 1 marks the P2P alarm. Extras don't make intents distinct, so
            // FLAG_UPDATE_CURRENT swaps in the new packet id and setExact replaces the earlier
            // alarm.
            val pendingIntent  = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE or  PendingIntent.FLAG_UPDATE_CURRENT)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later, without exact-alarm permission the method returns
                    // and no alarm is set.
                    if (canScheduleExactAlarms()) {
                        scheduleExactAlarm(this, message, pendingIntent,"Finished scheduling a P2P burn for: " )
                    }
                    else return
                }
                else scheduleExactAlarm(this, message, pendingIntent,"Finished scheduling a P2P burn for: " )
            }
        }

        fun scheduleGroupBurn(context: Context, message: Message2) {
            Timber.i("[BURN-DELAY-RECEIVER] ScheduleGroupBurn for message corr id:${message.correlation_id}")
            val intent = Intent(context, BurnDelayReceiver::class.java).putExtra("correlation_id", message.correlation_id)
            // Request code 2 keeps the group alarm separate from the P2P one.
            val pendingIntent  = PendingIntent.getBroadcast(context, 2, intent,   PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (canScheduleExactAlarms())
                        scheduleExactAlarm(this, message, pendingIntent, "Finished scheduling a Group burn for: ")
                    else return
                }
                else {
                    scheduleExactAlarm(this, message, pendingIntent, "Finished scheduling a Group burn for: ")
                }
            }
        }

        fun scheduleExactAlarm(
            alarmManager: AlarmManager,
            message: Message2,
            pendingIntent: PendingIntent,
            infoMsg: String?
        ) {
            // RTC_WAKEUP reads the burn time as wall-clock milliseconds and wakes the device at
            // that time.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, message.burn_time.time, pendingIntent)
            Timber.d(infoMsg + message.burn_time)
        }
    }
}
