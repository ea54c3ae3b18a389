/*
 * Notifies a set of listeners, but only on the main thread. notifyListeners checks the calling
 * thread first, then calls onNotify on each element in HashSet iteration order.
 */
package app.viewmodel;

import android.os.Looper;

import app.listeners.Notifiable;
import app.services.MainThreadNotifier;

import java.util.HashSet;
import java.util.Iterator;

public final class MainThreadListenerSet implements MainThreadNotifier {
    public final HashSet listeners = new HashSet<>();

    private static Thread mainThread;

    @Override
    public final void notifyListeners() {
        // Remember the main thread on first use
        if (mainThread == null) {
            // This static field is shared by all instances, and the main looper's thread never
            // changes, so one lookup is enough.
            mainThread = Looper.getMainLooper().getThread();
        }
        if (Thread.currentThread() != mainThread) {
            throw new IllegalStateException("Must be called on the Main thread.");
        }
        final Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {
            // Each element is cast to Notifiable, so any other element throws ClassCastException.
            // Changing the set from inside onNotify throws ConcurrentModificationException.
            final Object listener = iterator.next();
            ((Notifiable) listener).onNotify();
        }

    }
}
