/*
 * Turns MediaStore image change notifications into a flow of URIs. Each collection creates a
 * content observer on the main looper and registers it for external images and their descendants.
 * The flow then stays open until the collector is cancelled, when the unregister action removes
 * the observer. Registration and removal both reach the content resolver through the delegate's
 * weak activity reference.
 */
package app.chat2

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow

/**
 * Screenshot flow
 * Creates a flow of the image uris reported by a content observer.
 */
class ScreenshotObserverFlow(private val delegate: ScreenshotDetectionDelegate) {

    fun createContentObserverFlow() = callbackFlow<Uri> {
        // an Approach to creating a flow from a callback
        val observer = MediaContentObserver(
            this,
            Handler(Looper.getMainLooper())
        )

        // If the activity is already gone, nothing is registered, yet the flow still waits until
        // it is cancelled.
        delegate.activityRef.get()?.contentResolver?.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            observer
        )

        awaitClose(UnregisterObserverAction(delegate, observer))
    }

    /**
     * Unregister content observer
     */
    class UnregisterObserverAction(
        private val delegate: ScreenshotDetectionDelegate,
        private val observer: MediaContentObserver
    ) : () -> Unit {
        override fun invoke() {
            delegate.activityRef.get()?.contentResolver?.unregisterContentObserver(observer)
        }
    }

    /**
     * Content observer
     */
    class MediaContentObserver(
        private val producer: ProducerScope<Uri>,
        handler: Handler
    ) : ContentObserver(handler) {
        /**
         * Null URIs are dropped; trySend does not suspend, and its result is ignored, so a URI
         * that cannot be buffered is lost.
         */
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (uri != null)
                producer.trySend(uri)
        }
    }
}
