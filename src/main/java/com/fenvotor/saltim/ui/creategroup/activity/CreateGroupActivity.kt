/*
 * The done button passes the trimmed name and the picked member ids to createGroup. createGroup
 * checks the name on the main thread and builds a JSON body. It sends the request on a
 * HandlerThread made for that call. The worker takes "jid" from a successful answer and records it
 * in GroupDbSync.latestJid. It then posts the outcome to the main looper: success finishes the
 * screen, and any failure shows a toast.
 */
package com.fenvotor.saltim.ui.creategroup.activity

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.viewModels
import app.calls.ContactRepository
import app.files.FileService
import app.groupchat.GroupChatNetworkUtils
import app.groups.GroupManager
import app.lockscreen.LockScreenPauseService
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.creategroup.viewmodel.CreateGroupActivityViewModel
import fenvotor.com.saltim.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import permission.PermissionChecker
import timber.log.Timber
import java.io.IOException
import javax.inject.Inject

/**
 * Names a new group of the contacts picked before (EXTRA_GROUP_MEMBER_JIDS) and creates it on
 * the server; once the server has it, the group is stored and its conversation opens. A group
 * needs a name.
 */
class CreateGroupActivity : BaseActivity() {

    @Inject
    lateinit var editAvatarDialog: GroupManager

    @Inject
    lateinit var fileService: FileService

    @Inject
    lateinit var permissionService: PermissionChecker

    @Inject
    lateinit var loadingController: LockScreenPauseService

    @Inject
    lateinit var contactRepository: ContactRepository

    val viewModel by viewModels<CreateGroupActivityViewModel>()

    lateinit var groupNameEt: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_group)
        groupNameEt = findViewById(R.id.group_name_et)
        setSupportActionBar(findViewById(R.id.toolbar_inner))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing extra gives an empty array, so the request still goes out with "members": [].
        val members = intent.getStringArrayExtra("EXTRA_GROUP_MEMBER_JIDS") ?: emptyArray()
        findViewById<ImageView>(R.id.done).setOnClickListener { createGroup(groupNameEt.text.toString().trim(), members) }
    }

    fun createGroup(name: String, members: Array<String>) {
        // The caller has already trimmed the name, so a name of only spaces also stops here.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.enter_group_name, Toast.LENGTH_SHORT).show()
            return
        }
        // For example, the name "Team" with members a and b gives
        // {"name":"Team","members":["a","b"]}.
        val body = JSONObject().put("name", name).put("members", JSONArray(members.toList())).toString()
        // Each valid tap on done starts a new thread and a new request.
        val thread = HandlerThread("create-group")
        thread.start()
        Handler(thread.looper).post {
            val groupJid = try {
                // use closes the response. A failed status, a missing "jid" or an empty "jid" all
                // give null, because optString returns "" when the key is absent.
                ApiUtils.apiCreateGroup(body).use { response ->
                    if (response.isSuccessful) JSONObject(response.body!!.string()).optString("jid").ifEmpty { null } else null
                }
            } catch (e: IOException) {
                // Network errors and unreadable bodies both end as null. No other exception is
                // caught here.
                Timber.e("Failed to create group: $e")
                null
            } catch (e: JSONException) {
                Timber.e("Failed to read the created group: $e")
                null
            }
            if (groupJid != null) {
                // The server's <created/> chat-event (sent to the creator too) stores the group;
                // its conversation opens then.
                GroupChatNetworkUtils.GroupDbSync.latestJid = groupJid
            }
            // Toast and finish must run on the main thread, so the outcome is posted there from
            // the worker.
            Handler(Looper.getMainLooper()).post {
                if (groupJid != null) finish()
                else Toast.makeText(this, R.string.cannot_perform_while_offline, Toast.LENGTH_SHORT).show()
            }
            // quitSafely lets the running runnable finish and the queue drain before the thread
            // ends.
            thread.quitSafely()
        }
    }
}
