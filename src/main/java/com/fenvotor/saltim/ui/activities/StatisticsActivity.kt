/*
 * Shows app statistics as label/value rows in a RecyclerView. refreshStatistics walks the fixed
 * labels and works out a value for each from the repositories, the message DAO, the attachment DAO
 * or the connection flag, then hands the pairs to the adapter. It runs on resume, on connection
 * changes and from the refresh button. Long-pressing the attachment count row offers to delete
 * every stored attachment file, after which the rows are rebuilt.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.StatisticsBaseActivity
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.ui.viewmodel.StatisticsActivityViewModel
import app.messages.MessageRepository
import app.calls.AttachmentRepository
import app.calls.ContactRepository
import fenvotor.com.saltim.R
import timber.log.Timber
import java.io.File

class StatisticsActivity : StatisticsBaseActivity() {

    var adapter: StatisticsAdapter? = null
    var statsService: MessageRepository? = null
    var contactService: ContactRepository? = null
    var attachmentService: AttachmentRepository? = null

    /**
     * The order here is the display order. Each label is also the key refreshStatistics matches
     * on, and the long-press handler compares against the attachment label, so renaming one means
     * changing every use.
     */
    val rows = arrayListOf(
        "Connected?",
        "GCM Token?",
        "Total User Count:",
        "Message Count:",
        "Attachment Count:",
        "Unread Message Count:",
        "Total Conversation Count:"
    )

    /**
     * One list is reused: each refresh clears and refills it and then gives it to the adapter as
     * its items.
     */
    val labels = ArrayList<Pair<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewModelProvider(this)[StatisticsActivityViewModel::class.java]
        setContentView(R.layout.activity_statistics)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.title = "Statistics"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The adapter's items stay unassigned until the first refresh, which onResume runs before
        // the list is first laid out.
        adapter = StatisticsAdapter(this)
        recyclerView.adapter = adapter

        findViewById<Button>(R.id.refresh_button).setOnClickListener { refreshStatistics() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        // Returns false for any item other than home, so no other menu item is handled here.
        return false
    }


    override fun onResume() {
        super.onResume()
        refreshStatistics()
    }

    override fun onConnectionEstablished() {
        refreshStatistics()
    }

    override fun onConnectionLost() {
        refreshStatistics()
    }

    fun refreshStatistics() {
        // The adapter first gets an empty list, so its rows are cleared before labels, which it
        // may still hold, is emptied and refilled.
        adapter!!.items = ArrayList()
        adapter!!.notifyDataSetChanged()

        labels.clear()

        for (statistic in rows) {
            // A label with no matching branch below keeps this empty value.
            var value = ""

            when (statistic) {
                "Connected?" -> value = "" + SaltIMApplication.AppHelper.isXmppConnected
                "Total User Count:" -> value = "" + contactService!!.getVisibleContacts().size
                "Message Count:" -> {
                    // Loads every message whose group-event flag is false and counts the loaded
                    // list, so the cost grows with the number of messages.
                    val q = statsService!!.messageDao
                        .queryBuilder()
                        .where(
                            MessageDao.Properties.Group_event.eq(false)
                        )

                    value = "" + q.list().size
                }
                "Unread Message Count:" -> value = "" + statsService!!.unreadCount
                "Total Conversation Count:" -> value = "" + statsService!!.chatSummaries.keys.size
                "Attachment Count:" -> value = "" + DatabaseManager.getAttachmentDao().count()
            }

            // Values are uppercased, so a connection flag of true shows as TRUE.
            labels.add(Pair(statistic, value.uppercase()))
        }

        adapter!!.items = labels
        adapter!!.notifyDataSetChanged()
    }

    override fun onPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // no-op
    }

    /**
     * Adapter for the statistic rows.
     */
    inner class StatisticsAdapter(context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Must be assigned before the RecyclerView asks for a count; refreshStatistics assigns it.
         */
        lateinit var items: List<Pair<String, String>>

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only one kind of holder is ever created, so this cast always meets a
            // StatisticsViewHolder.
            val viewHolder = holder as StatisticsViewHolder
            val item = items[position]
            viewHolder.labelView.text = item.first as CharSequence
            viewHolder.valueView.text = item.second as CharSequence
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val v = inflater.inflate(R.layout.row_statistic, parent, false)

            return StatisticsViewHolder(v)
        }

        inner class StatisticsViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnLongClickListener {
            val labelView: TextView
            val valueView: TextView

            init {
                labelView = view.findViewById(R.id.statistic_label)
                valueView = view.findViewById(R.id.statistic_value)
                itemView.setOnLongClickListener(this)
            }

            /**
             * Matches on the label text shown, so only the attachment count row opens the dialog;
             * other rows return false and leave the long press unhandled.
             */
            override fun onLongClick(view: View): Boolean {
                val textView = view.findViewById<TextView>(
                    R.id.statistic_label
                )

                val labelText = textView.text
                if (labelText == "Attachment Count:") {
                    val alert = AlertDialog.Builder(view.context)

                    alert.setTitle("Wipe all attachments from app folders?")
                        .setMessage(
                            "This will delete all files you have received as attachments. \nYou will be able to re-download them from the conversation."
                        )
                        .setPositiveButton(
                            "Yes",
                            DialogInterface.OnClickListener { dialogInterface, i ->
                                val attachments: List<Attachment> = attachmentService!!.attachmentDao.loadAll()
                                // Every attachment has its path cleared and is saved, whether or
                                // not it had a path or its file was deleted; a failed delete is
                                // only logged.
                                for (a in attachments) {
                                    if (a.local_path != null) {
                                        val file = File(a.local_path)
                                        if (file.delete()) {
                                            Timber.v("Deleted file: " + file.absolutePath)
                                        } else {
                                            Timber.e("Failed to delete file: " + file.absolutePath)
                                        }
                                    }
                                    a.local_path = null
                                    attachmentService!!.updateAttachment(a)
                                }
                                // Running onResume again calls refreshStatistics, so the rows are
                                // rebuilt after the wipe.
                                onResume()
                            })
                        .setNegativeButton("No", null)

                    alert.show()
                    return true
                }
                return false
            }

        }
    }
}
