/*
 * Loads a contact list on a background HandlerThread and shows it in a RecyclerView. Subclasses
 * supply the thread name, the view and the loader Runnable. This class creates the thread in
 * onCreate and posts the loader on every onResume and on each ContactsChangedEvent received while
 * resumed. It quits the thread in onDestroy. filterContacts narrows the repository's visible
 * contacts by name and switches a no-results layout.
 */
package app.contacts

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import app.calls.ContactRepository
import app.chat.broadcast.ContactListAdapter
import events.ContactsChangedEvent
import app.device.PreferenceService
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import org.greenrobot.eventbus.ThreadMode
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.Subscribe
import ui.registerEventBus
import ui.unregisterEventBus

/**
 * The lifecycle overrides are final, so subclasses hook in only through the three abstract
 * members. This class never assigns contactRecycler, loadedSwitcher or contactAdapter, so
 * inflateView has to set them.
 */
abstract class BaseContactFragment : SettingsFragmentBase(), ContactListAdapter.OnContactClickListener {
    lateinit var contactAdapter: ContactListAdapter
    lateinit var contactRecycler: RecyclerView
    lateinit var contactHandlerThread: HandlerThread
    lateinit var loadedSwitcher: ViewSwitcher
    lateinit var no_results_layout: LinearLayout

    /**
     * Working list that subclass loaders can refill. This class never reads it.
     */
    var contacts = arrayListOf<Contact>()

    /**
     * Not assigned in this class. Reading either one before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contactRepository: ContactRepository
    lateinit var preferenceService: PreferenceService


    abstract fun getThreadName(): String

    abstract fun createLoadRunnable(): Runnable

    abstract fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View

    final override fun onContactClick(contact: Contact?) {
        ContactInfoActivity.start(requireActivity(), contact?.getJid())
    }

    fun allowInvites() = preferenceService.getBoolean("CAN_INVITE", false)

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The thread is only created here. It starts on the first startHandlerThread call.
        contactHandlerThread = HandlerThread(getThreadName())
    }

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflateView(inflater, container)
        no_results_layout = view.findViewById(R.id.no_results_layout)
        return view
    }

    final override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets messages that are already due finish, then stops the looper, so a loader
        // posted just before this can still run.
        contactHandlerThread.quitSafely()
    }

    /**
     * The bus is registered only from onResume to onPause, so contact changes trigger a reload
     * only while the fragment is resumed. MAIN mode delivers the event on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onEventMainThread(event: ContactsChangedEvent) {
        startHandlerThread()
    }

    final override fun onPause() {
        super.onPause()
        unregisterEventBus()
    }

    final override fun onResume() {
        super.onResume()
        registerEventBus()
        startHandlerThread()
    }

    /**
     * A HandlerThread can be started only once, hence the isAlive check. Its looper exists only
     * after start. Each call then posts a newly created loader Runnable.
     */
    fun startHandlerThread() {
        if (!contactHandlerThread.isAlive) {
            contactHandlerThread.start()
        }
        // Runs the subclass's loader on the background thread
        Handler(contactHandlerThread.looper).post { createLoadRunnable().run() }
    }

    open fun filterContacts(query: String) {
        val filteredResults = arrayListOf<Contact>()
        // Contacts with a null or empty name are dropped. An empty query matches every named
        // contact. "an" matches "Anna" and "Dan", ignoring case.
        val getContacts = contactRepository!!.getVisibleContacts().filter { it.name.isNullOrEmpty().not() && it.name.contains(query, ignoreCase = true) }
        filteredResults.addAll(getContacts)
        // With no match the adapter keeps its previous list, and only the no-results layout is
        // shown.
        if (filteredResults.isNotEmpty()) {
            contactAdapter!!.setContacts(filteredResults)
            contactAdapter!!.notifyDataSetChanged()
            no_results_layout.visibility = View.GONE
        } else {
            no_results_layout.visibility = View.VISIBLE
        }
    }
}
