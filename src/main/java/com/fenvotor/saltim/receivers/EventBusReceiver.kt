package com.fenvotor.saltim.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class EventBusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Throws if the event extra is missing; intents built by createEventIntent always carry
        // it.
        val event = intent.getParcelableExtra<Parcelable>(EXTRA_EVENT)!!
        Timber.v("Event - ${event.javaClass.name}")

        // createEventIntent never sets this extra, so its events get a plain post unless a sender
        // adds it.
        val sticky: Boolean = intent.getBooleanExtra(EXTRA_STICKY, false)
        if (sticky) EventBus.getDefault().postSticky(event) else EventBus.getDefault().post(event)
    }

    companion object {

        private const val EXTRA_EVENT = "EXTRA_EVENT"
        private const val EXTRA_STICKY = "EXTRA_STICKY"

        /**
         * Returns a Intent which passing to [.onReceive] allows this BroadcastReceiver
         * to post an event to the [EventBus]. The passed [Parcelable] event is put into
         * the intent and onReceive extracts it and posts it to the event bus.
         */
        @JvmStatic
        fun createEventIntent(context: Context, event: Parcelable): Intent {
            // An explicit component, so the broadcast reaches only this receiver.
            val intent = Intent(context, EventBusReceiver::class.java)
            intent.putExtra(EXTRA_EVENT, event)
            return intent
        }
    }
}
