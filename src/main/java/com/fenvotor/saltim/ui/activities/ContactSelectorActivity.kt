/*
 * Screen where the user picks contacts and then starts a one-to-one chat, a call, a group chat or
 * a group call with them. The contact list and the selection state live in the embedded fragment's
 * presenter. This activity listens to that presenter, sets its participant limit from the launch
 * extras and the preferences, and mirrors each selection change into the info bar and the action
 * switchers. `updateSelectionUi` copies the presenter's selection into `selectedContacts`, and the
 * click and permission handlers build their JID lists and name pairs from that copy, so it has to
 * run before any action is taken.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.core.content.ContextCompat

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity
import com.fenvotor.saltim.ui.fragments.ContactSelectorFragment

import permission.PermissionHelper
import snackbar.SnackbarFactory
import call.CallHelper
import com.fenvotor.saltim.ui.activities.BaseActivity
import base.TextSwitcherFactory
import selector.ContactSelectorPresenter

import fenvotor.com.saltim.R

import timber.log.Timber

/**
 * Activity for selecting Contacts.
 */
open class ContactSelectorActivity : BaseActivity(), ContactSelectorPresenter.SelectionListener, View.OnClickListener {

    var infoBar: RelativeLayout? = null
    var infoBarText: TextSwitcher? = null
    var contactSelectorFragment: ContactSelectorFragment? = null
    var selectionPresenter: ContactSelectorPresenter? = null
    /**
     * Snapshot of the presenter's selection, refreshed only by `updateSelectionUi`; `onClick` and
     * `onPermissionsResult` read it rather than the presenter.
     */
    var selectedContacts: List<Contact> = listOf()
    var permissionHelper: PermissionHelper? = null
    var singleMessageButton: LinearLayout? = null
    var groupMessageLayout: LinearLayout? = null
    var singleCallButton: LinearLayout? = null
    var groupCallLayout: LinearLayout? = null

    lateinit var infoBarIcon: ImageView

    lateinit var actionSwitcher: ViewSwitcher
    lateinit var messageActionSwitcher: ViewSwitcher
    lateinit var callActionSwitcher: ViewSwitcher
    /**
     * Defaults to 0, the same value as one-to-one, until `onCreate` reads the launch extra.
     */
    var commsType: Int = COMMS_TYPE_NONE

    /**
     * Read from preferences in `onCreate` and defaults to true; when false, most modes are limited
     * to a single participant.
     */
    var canCreateGroups = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_selector)
        // A missing key counts as allowed.
        canCreateGroups = preferences.getBoolean("can_create_groups_and_conferences", true)

        singleMessageButton = findViewById(R.id.single_message_button)
        singleCallButton = findViewById(R.id.single_call_button)
        // The fragment comes from the inflated layout, so `setContentView` must run first; the
        // presenter is taken from it further down.
        contactSelectorFragment = supportFragmentManager.findFragmentById(R.id.contact_selector_fragment) as ContactSelectorFragment?
        infoBarIcon = findViewById(R.id.infoBarIcon)

        groupMessageLayout = findViewById(R.id.group_message_layout)
        groupCallLayout = findViewById(R.id.group_call_layout)
        infoBar = findViewById(R.id.infoBar)
        infoBarText = findViewById(R.id.infoBarText)
        actionSwitcher = findViewById(R.id.action_switcher)
        messageActionSwitcher = findViewById(R.id.message_action_switcher)
        callActionSwitcher = findViewById(R.id.call_action_switcher)

        // All four action views share this activity as their listener, and `onClick` dispatches on
        // the view id.
        singleMessageButton!!.setOnClickListener(this)
        singleCallButton!!.setOnClickListener(this)
        groupMessageLayout!!.setOnClickListener(this)
        groupCallLayout!!.setOnClickListener(this)

        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.centered_title_selector)
        supportActionBar!!.setBackgroundDrawable(
                ColorDrawable(ContextCompat.getColor(this@ContactSelectorActivity, R.color.primary))
        )

        infoBarText!!.setFactory(TextSwitcherFactory(this))
        infoBarIcon.setImageResource(R.drawable.ic_info)
        infoBar!!.setBackgroundResource(R.color.primary)

        // The extra holds JIDs; each one is turned into a `Contact` below.
        val selectedMembers = intent.getStringArrayListExtra(EXTRA_SELECTED_MEMBERS)
        // A missing extra gives 0, which is treated as one-to-one.
        commsType = intent.getIntExtra(EXTRA_COMMS_TYPE, 0)
        selectionPresenter = contactSelectorFragment!!.presenter as ContactSelectorPresenter
        selectionPresenter!!.listener = this

        // Types 0 to 2 map directly to a switcher child. Single selection (3) reuses child 1.
        actionSwitcher.displayedChild = if (commsType != 3) commsType else 1
        val barTitle = getString(R.string.select_participants_selector)
        (supportActionBar!!.customView.findViewById<TextView>(R.id.titleTextView))
                .text = barTitle
        // No branch is needed for COMMS_TYPE_NONE: it equals COMMS_TYPE_ONE_TO_ONE, so it takes
        // the first branch.
        when (commsType) {
            COMMS_TYPE_ONE_TO_ONE -> selectionPresenter!!.maxParticipants = if (canCreateGroups) 50 else 1
            COMMS_TYPE_GROUP_OR_CONF -> selectionPresenter!!.maxParticipants = if (canCreateGroups) 15 else 1
            COMMS_TYPE_GROUP_OR_CONF_LIMITED -> selectionPresenter!!.maxParticipants = 50
            COMMS_TYPE_SINGLE_SELECTION -> selectionPresenter!!.maxParticipants = 1
        }

        // Preselected members are pushed into the presenter before the UI refresh, so the info bar
        // count starts at their number.
        if (selectedMembers != null && !selectedMembers.isEmpty()) {
            selectedMembers.forEach {
                val contact = Contact.loadByJID(it)
                selectionPresenter!!.selectedContacts.add(contact)
            }
            // This must run before the `callOnClick` calls below, because `onClick` builds its JID
            // list from `selectedContacts`, which is filled here.
            updateSelectionUi()

            // With more than one preselected member, the group action starts at once through the
            // same path as a tap. A single member leaves the screen open for the user.
            if (commsType == COMMS_TYPE_GROUP_OR_CONF) {
                if (selectedMembers.size > 1)
                    groupCallLayout!!.callOnClick()
            } else if (commsType == COMMS_TYPE_ONE_TO_ONE) {
                if (selectedMembers.size > 1)
                    groupMessageLayout!!.callOnClick()
            }
        } else {
            updateSelectionUi()
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides any pending call prompt attached to the fragment's view when the screen leaves the
        // foreground.
        CallHelper.dismissPrompt(findViewById(R.id.contact_selector_fragment), applicationContext)
    }

    override fun onConnected() {
        Timber.d("Connection established")
    }

    override fun onDisconnected() {
        Timber.d("Connection lost")
    }

    override fun onSelectionChanged(contactList: List<Contact>) {
        // The argument is ignored; `updateSelectionUi` re-reads the selection from the presenter.
        updateSelectionUi()
    }

    override fun onParticipantLimitReached(maxParticipants: Int) {
        Toast.makeText(this,
                resources.getQuantityString(R.plurals.participant_limit_error,
                        maxParticipants,
                        maxParticipants),
                Toast.LENGTH_SHORT)
            .show()
    }

    override fun onClick(view: View) {
        // None of the actions apply without a selection.
        if (selectionPresenter!!.selection.isEmpty()) return

        // Single actions use the first selected contact; group actions use the whole snapshot.
        val contact: Contact = selectionPresenter!!.selection[0]
        val jids: MutableList<String> = mutableListOf()
        selectedContacts.forEach { jids.add(it.jid) }
        // This is a set of (name, JID) pairs, so an identical contact appearing twice collapses
        // into one entry.
        val userNamePairs: MutableSet<Pair<String, String>> = HashSet()
        selectedContacts.forEach { userNamePairs.add(Pair(it.name, it.jid)) }

        when (view.id) {
            R.id.single_message_button -> {
                val jid = contact.jid
                val intent = Intent(this, SingleConversationActivity::class.java).putExtra("EXTRA_JID", jid)
                startActivity(intent)
                finish()
            }

            R.id.single_call_button -> {
                if (permissionHelper!!.hasCallPermissions()) {
                    if (CallHelper.startCall(this,
                                    contact,
                                    commsType == COMMS_TYPE_SINGLE_SELECTION)) {
                        finish()
                    }
                } else {
                    // The call is retried from `onPermissionsResult` once the user answers.
                    permissionHelper!!.requestCallPermissions(this)
                }
            }

            R.id.group_message_layout -> {
                if (SaltIMApplication.isGroupCreationAllowed()) {
                    val intent = Intent(this, CreateGroupActivity::class.java)
                    intent.putExtra("EXTRA_GROUP_MEMBER_JIDS", jids.toTypedArray())
                    startActivity(intent)
                } else {
                    SnackbarFactory.create(findViewById(android.R.id.content))?.show()
                }
                // The activity closes in both branches, including when only the snackbar is shown.
                finish()
            }

            R.id.group_call_layout -> {
                if (permissionHelper!!.hasCallPermissions()) {
                    // Detaching the listener before starting stops a second tap from starting
                    // another group call. It is only detached when permissions are already held.
                    view.setOnClickListener(null)
                    if (CallHelper.startGroupCall(this, userNamePairs)) {
                        finish()
                    }
                } else {
                    permissionHelper!!.requestCallPermissions(this)
                }
            }

        }
    }

    override fun onPermissionsResult(requestCode: Int,
                                     permissions: Array<String>,
                                     grantResults: IntArray) {
        // Request codes of the call permission requests
        if (requestCode == 102
                || requestCode == 107) {
            // Only the first grant result is checked.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectionPresenter!!.selection
                // A selection of two or more starts a group call; otherwise a single call goes to
                // the first selected contact.
                if (selectionPresenter!!.selection.size > 1) {
                    val userNamePairs: MutableSet<Pair<String, String>> = HashSet()
                    selectedContacts.forEach { userNamePairs.add(Pair(it.name, it.jid)) }
                    if (CallHelper.startGroupCall(this, userNamePairs)) {
                        finish()
                    }
                } else {
                    CallHelper.startCall(this,
                            selectionPresenter!!.selection[0],
                            commsType == COMMS_TYPE_SINGLE_SELECTION)
                }
                // Once permission is granted the screen closes whatever the call helpers return. A
                // denial keeps it open and shows a toast.
                finish()
            } else {
                Toast.makeText(this,
                        getString(R.string.permissions_cannot_start_call),
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Recomputes the limit locally instead of reading it from the presenter. The limit is 1 when
     * groups are disabled or in single-selection mode, 15 for group/conference, and 50 otherwise.
     */
    fun updateSelectionUi() {
        selectedContacts = selectionPresenter!!.selection

        val max: Int = if (commsType == COMMS_TYPE_GROUP_OR_CONF) {
            15
        } else {
            50
        }
        val maxParticipants = if (!canCreateGroups || commsType == COMMS_TYPE_SINGLE_SELECTION) {
            1
        } else {
            max
        }
        val participantsNumberMessage = " (${selectedContacts.size}/$maxParticipants)"
        val maxParticipantsReachedMessage = getString(R.string.maximum_participants_reached)
        // This is the excess over the limit. For example, 17 selected with a limit of 15 shows the
        // deselect message with 2 and the suffix " (17/15)".
        val participantsNumberError = selectedContacts.size - maxParticipants
        val participantsNumberMessageError = "${getString(R.string.please_deselect)} $participantsNumberError ${getString(R.string.participants)}"
        var mainMessage = getString(R.string.select_participants)

        // Over the limit, the action buttons are hidden and the bar switches to the error icon and
        // accent colour.
        if (selectedContacts.size > maxParticipants) {
            infoBarText!!.setText("$participantsNumberMessageError$participantsNumberMessage")
            actionSwitcher.visibility = View.GONE
            infoBarIcon.setImageResource(R.drawable.ic_error)
            infoBar!!.setBackgroundResource(R.color.accent)
        } else {
            // Actions are shown only when at least one contact is selected.
            actionSwitcher.visibility = if (selectedContacts.isNotEmpty()) View.VISIBLE else View.GONE
            if (selectedContacts.size == maxParticipants) {
                infoBarText!!.setText("")
                infoBarText!!.setText("$maxParticipantsReachedMessage$participantsNumberMessage")
            } else {
                infoBarText!!.setText("$mainMessage$participantsNumberMessage")
            }
            infoBarIcon.setImageResource(R.drawable.ic_info)
            infoBar!!.setBackgroundResource(R.color.primary)

            if (actionSwitcher.visibility == View.VISIBLE) {
                // With more than one contact selected, the single chat and call buttons are
                // disabled.
                val enabled = selectedContacts.size > 1
                singleCallButton!!.isEnabled = !enabled
                singleMessageButton!!.isEnabled = !enabled

                // Child 1 holds the group variants and child 0 the single ones. Both switchers are
                // reassigned only when either one differs from the target.
                val whichChild = if (selectedContacts.size > 1) 1 else 0
                if (callActionSwitcher.displayedChild != whichChild || messageActionSwitcher.displayedChild != whichChild) {
                    callActionSwitcher.displayedChild = whichChild
                    messageActionSwitcher.displayedChild = whichChild
                }
            }
        }
    }

    /**
     * Uses the presenter's own limit, unlike `updateSelectionUi`. For example, with a limit of 15
     * and 15 selected, there are 0 free slots and the limit message is shown. A negative count
     * leaves the text as it was.
     */
    fun updateCountUi() {
        val numAvailableSlots = selectionPresenter!!.maxParticipants - selectedContacts.size
        val limitReachedMessage: String = getString(R.string.maximum_participants_reached) +
                " (${(selectionPresenter!!.selection).size}/" +
                "${selectionPresenter!!.maxParticipants})"
        val participantSelectMessage = getString(R.string.select_participants) +
                " (${(selectionPresenter!!.selection).size}/" +
                "${selectionPresenter!!.maxParticipants})"
        if (numAvailableSlots > 0) {
            infoBarText!!.setText(participantSelectMessage)
        } else if (numAvailableSlots == 0) {
            infoBarText!!.setText("")
            infoBarText!!.setText(limitReachedMessage)
        }
    }

    /**
     * The intent extra keys and the communication modes passed in `EXTRA_COMMS_TYPE`.
     */
    companion object {
        /**
         * Shares the value 0 with COMMS_TYPE_ONE_TO_ONE, so the two cannot be told apart at
         * runtime.
         */
        const val COMMS_TYPE_NONE = 0
        const val EXTRA_COMMS_TYPE = "COMMS_TYPE"
        const val EXTRA_SELECTED_MEMBERS = "SELECTED_MEMBERS"

        const val COMMS_TYPE_ONE_TO_ONE = 0
        const val COMMS_TYPE_GROUP_OR_CONF = 1
        // limited to 50 participants
        const val COMMS_TYPE_GROUP_OR_CONF_LIMITED = 2
        /**
         * Caps the selection at one contact and is passed to `CallHelper.startCall` as its flag.
         */
        const val COMMS_TYPE_SINGLE_SELECTION = 3
    }
}
