/*
 * Lets the user pick contacts from an embedded selector fragment and then opens a one-to-one chat,
 * a call, a conference or group creation for them. The launching intent's integer "COMMS_TYPE"
 * mode decides how many contacts may be picked and which action panel shows, and
 * "SELECTED_MEMBERS" can preselect contacts by JID. Each change in the adapter's selection comes
 * back through onSelectionChanged into updateSelectionState, which caches the selection in
 * selectedContacts and redraws the info bar and action buttons. Tapping "new group" switches to an
 * adding-members mode, which the back key, the home button or restoreDefaultTitle leave again.
 */
package com.fenvotor.saltim.ui.contactselector

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity
import com.fenvotor.saltim.ui.fragments.ContactSelectorFragment

import app.profile.AppConfig
import app.calls2.CallableContactPairs
import app.chat.broadcast.SelectableContactAdapter
import app.chat2.ChatHelpers
import com.fenvotor.saltim.ui.activities.BaseActivity
import app.ui.SwitcherViewFactory
import permission.PermissionChecker

import javax.inject.Inject

import fenvotor.com.saltim.R

import timber.log.Timber

/**
 * Hosts the contact selector fragment for starting messages and calls with the selected contacts.
 */
class ContactSelectorActivity : BaseActivity(), SelectableContactAdapter.SelectionListener, View.OnClickListener {

    lateinit var singleMessageButton: FloatingActionButton
    lateinit var singleCallButton: FloatingActionButton
    lateinit var contactSelectorFragment: ContactSelectorFragment
    lateinit var groupMessageButton: FloatingActionButton
    lateinit var groupCallButton: FloatingActionButton
    /**
     * Selection mode read from the intent; NONE, 1, 2 and 3 each get their own limit in onCreate
     * and updateSelectionState.
     */
    var commsType = NONE
    lateinit var infoBarText: TextSwitcher
    lateinit var actionSwitcher: ViewSwitcher
    lateinit var messageActionSwitcher: ViewSwitcher
    lateinit var callActionSwitcher: ViewSwitcher
    lateinit var newGroupAction: LinearLayout
    /**
     * True while the user is adding members to a new group. In this mode the actions need at least
     * two contacts and always show the group variants.
     */
    var isAddingMembers = false
    var canCreateGroupChats = false

    @Inject
    lateinit var permissionHelper: PermissionChecker

    @Inject
    lateinit var contactListMapper: CallableContactPairs

    lateinit var selectionManager: SelectableContactAdapter

    /**
     * Snapshot of the adapter's selection, refreshed by updateSelectionState. Code that runs
     * between a selection change and that refresh sees stale contents.
     */
    var selectedContacts: ArrayList<Contact> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        val hasBrandedActionBar = AppConfig.getProfileName() == "ENVESTNET"
        SaltIMApplication.getInstance()
        val useProfileTheme = SaltIMApplication.isCustomBrandedProfile
        val profileTheme = when {
            useProfileTheme -> when (AppConfig.getProfileName()) {
                "WABASH" -> R.style.AppThemeWabash
                "ENVESTNET" -> R.style.AppThemeEnvestnet
                else -> R.style.AppTheme
            }
            else -> R.style.AppTheme
        }
        // The theme is applied before super.onCreate and setContentView so that inflated views use
        // it. A profile theme is only chosen when the application reports a custom branded
        // profile; otherwise the default theme applies.
        setTheme(profileTheme)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contact_selector)

        // Without this preference, mode NONE allows only one contact and hides the new-group
        // action.
        canCreateGroupChats = preferences.getBoolean("can_create_group_chats", false)

        singleMessageButton = findViewById(R.id.single_message_button)
        singleCallButton = findViewById(R.id.single_call_button)
        contactSelectorFragment =
            supportFragmentManager.findFragmentById(R.id.contact_selector_fragment) as ContactSelectorFragment
        groupMessageButton = findViewById(R.id.group_message_layout)
        groupCallButton = findViewById(R.id.group_call_layout)
        infoBarText = findViewById(R.id.infoBarText)
        actionSwitcher = findViewById(R.id.action_switcher)
        messageActionSwitcher = findViewById(R.id.message_action_switcher)
        callActionSwitcher = findViewById(R.id.call_action_switcher)
        newGroupAction = findViewById(R.id.new_group_action)
        singleMessageButton.setOnClickListener(this)
        singleCallButton.setOnClickListener(this)
        groupMessageButton.setOnClickListener(this)
        groupCallButton.setOnClickListener(this)
        newGroupAction.setOnClickListener(this)

        supportActionBar!!.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(true)
            setCustomView(R.layout.centered_title_selector)
            val backgroundColorResId =
                if (hasBrandedActionBar) R.color.primary_envestnet else R.color.primary
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@ContactSelectorActivity, backgroundColorResId)))
        }

        infoBarText.apply {
            setFactory(SwitcherViewFactory(this@ContactSelectorActivity, 0))
        }

        val selectedMembers = intent.getStringArrayListExtra("SELECTED_MEMBERS")

        commsType = intent.getIntExtra("COMMS_TYPE", NONE)

        selectionManager = (contactSelectorFragment.adapter as SelectableContactAdapter).apply {
            selectionListener = this@ContactSelectorActivity
            selectionMode = commsType
            // Mode 3 shows the same panel as mode 1; other modes use their number as the child
            // index, so mode 2 shows child 2.
            actionSwitcher.displayedChild = if (commsType == 3) 1 else commsType
        }

        setActionBarTitle(getString(R.string.select_participants_selector))

        // Each communication type allows a different number of selected contacts
        when (commsType) {
            NONE -> {
                selectionManager.apply {
                    // With group chats allowed, up to 75 contacts can be picked for group
                    // creation; otherwise only one can be picked for a direct chat.
                    maxSelection = if (canCreateGroupChats) 75 else 1
                    if (canCreateGroupChats) {
                        newGroupAction.visibility =
                            View.VISIBLE
                    }
                    isAddingMembers = false
                }
            }
            1 -> {
                selectionManager.maxSelection = 15
            }
            2 -> {
                selectionManager.maxSelection = 75
            }
            3 -> {
                selectionManager.maxSelection = 1
            }
        }

        // With nothing to preselect, the info bar is still drawn once so it shows the "(0/limit)"
        // count.
        if (selectedMembers.isNullOrEmpty()) {
            updateSelectionState()
            return
        }
        selectionManager.apply {
            selectedMembers.forEach {

                // JIDs that do not resolve to a contact are skipped. Past the mode's limit the
                // info bar asks the user to deselect, and no action runs.
                val contact = SaltIMApplication.getInstance().contactRepository.findContactByJid(it)
                if (contact != null) {
                    this.selected.add(contact)
                }
            }
        }
        // This refresh fills selectedContacts from the adapter, and the limit check below depends
        // on it.
        updateSelectionState()
        // With more than one preselected member within the limit, the group action runs at once,
        // so the screen moves straight on to the group call or group creation.
        val withinLimit = selectedContacts.size <= selectionManager.maxSelection
        // Example: mode 1 with three preselected JIDs that all resolve gives 3 <= 15 and 3 > 1, so
        // the group call starts without user input.
        if (commsType == 1) {
            if (withinLimit && selectedContacts.size > 1) groupCallButton.callOnClick()
        } else if (commsType == NONE) {
            if (canCreateGroupChats && withinLimit && selectedContacts.size > 1) groupMessageButton.callOnClick()
        }
    }

    fun updateSelectionState() {
        selectedContacts = selectionManager.getSelectedContacts()

        // The && binds before the ||, so a limit of 1 applies to mode 3, and to mode NONE only
        // when group chats are disallowed. These numbers repeat the maxSelection values set in
        // onCreate.
        val maxParticipants = when {
            commsType == 1 -> 15
            commsType == 3 || commsType == NONE && !canCreateGroupChats -> 1
            else -> 75
        }
        val participantsText = " (" + selectedContacts.size + "/" + maxParticipants + ")"
        // Example: 17 contacts picked in mode 1 give "please deselect 2 participants (17/15)". The
        // count is negative when under the limit, but this text is only shown when over it.
        val deselectText =
            getString(R.string.please_deselect) + " " + (selectedContacts.size - maxParticipants) + " " + getString(R.string.participants)
        when {
            selectedContacts.size > maxParticipants -> {
                infoBarText.setText(deselectText + participantsText)
                actionSwitcher.visibility = View.GONE
            }
            else -> {
                // In adding-members mode one contact is not enough to show the action panel.
                val threshold = if (isAddingMembers) 1 else 0
                actionSwitcher.visibility = if (selectedContacts.size > threshold) View.VISIBLE else View.GONE
                when (selectedContacts.size) {
                    maxParticipants -> {
                        // Each TextSwitcher.setText writes to the hidden child and switches to it,
                        // so the two calls flip the switcher twice before the final text shows.
                        infoBarText.setText("")
                        infoBarText.setText(getString(R.string.maximum_participants_reached) + participantsText)
                    }
                    else -> {
                        infoBarText.setText(
                            resources.getString(R.string.select_participants) +
                                    participantsText
                        )
                    }
                }

                if (actionSwitcher.visibility == View.VISIBLE) {
                    // Child 1 holds the group actions. It is chosen for two or more contacts or
                    // while adding members, and the single-contact buttons are then disabled.
                    val chosenChild = if (selectedContacts.size > 1 || isAddingMembers) 1 else 0
                    val actionsEnabled = chosenChild != 1
                    singleCallButton.isEnabled = actionsEnabled
                    singleMessageButton.isEnabled = actionsEnabled
                    val actionChangeNeeded = callActionSwitcher.displayedChild != chosenChild || messageActionSwitcher.displayedChild != chosenChild
                    // The children are only reassigned when one differs, so an unchanged state
                    // does not redisplay them.
                    if (actionChangeNeeded) {
                        callActionSwitcher.displayedChild = chosenChild
                        messageActionSwitcher.displayedChild = chosenChild
                    }
                }
            }
        }
    }

    override fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only results for request code 107 are handled; after a grant, the selected call or
        // conference is started here.
        if (requestCode != 107) return
        if (permissionHelper.hasAllCallPermissions()) {
            selectionManager.getSelectedContacts()
            if (selectionManager.getSelectedContacts().size > 1) {
                val participants = contactListMapper.getCallableContactPairs(selectedContacts)
                // Callable pairs are matched back to selected contacts by comparing each pair's
                // second element with a contact JID. A pair with no match maps to null inside the
                // set.
                if (ChatHelpers.startConference(HashSet(participants.map { selectionManager.getSelectedContacts().find { c -> c.jid == it.second } }), this)) finish()
            } else {
                ChatHelpers.startCall2(
                    this,
                    selectionManager.getSelectedContacts()[0],
                    commsType == 3
                )
            }
            finish()
        } else {
            Toast.makeText(this, getString(R.string.permissions_cannot_start_call), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses the adapter's maxSelection instead of the fixed limits in updateSelectionState. When
     * the selection exceeds the limit, remainingSelection is negative and neither branch sets any
     * text.
     */
    fun updateInfoBarText() {
        val maxSelection = selectionManager.maxSelection
        val remainingSelection = maxSelection - selectedContacts.size
        val selectionDetails =
            " (" + selectionManager.getSelectedContacts().size + "/" + selectionManager.maxSelection + ")"
        when {
            remainingSelection > 0 -> {
                infoBarText.setText(
                    getString(R.string.select_participants) +
                            selectionDetails
                )
            }
            remainingSelection == 0 -> {
                infoBarText.setText("")
                infoBarText.setText(getString(R.string.maximum_participants_reached) + selectionDetails)
            }
        }
    }

    override fun onSelectionChanged() {
        updateSelectionState()
    }

    /**
     * The limit is passed as both the plural quantity and the format argument, so the toast shows
     * the actual number.
     */
    override fun onMaxReached(maxSelection: Int) {
        val toast = Toast.makeText(
            this, resources.getQuantityString(
                R.plurals.participant_limit_error, maxSelection, maxSelection
            ),
            Toast.LENGTH_SHORT
        )
        toast.show()
    }

    override fun onClick(v: View?) {
        // Enters adding-members mode. The back callback is created enabled because isAddingMembers
        // has just been set, so back returns to the default title instead of closing the screen.
        if (v!!.id == R.id.new_group_action) {
            isAddingMembers = true
            newGroupAction.visibility = View.GONE
            supportActionBar!!.setCustomView(R.layout.start_aligned_title)
            setActionBarTitle(getString(R.string.add_group_members))
            onBackPressedDispatcher.addCallback(
                this,
                object : OnBackPressedCallback(isAddingMembers) {
                    override fun handleOnBackPressed() {
                        restoreDefaultTitle()
                    }
                })
            updateSelectionState()
        }
        // The new-group click also reaches this point, but its id matches none of the branches
        // below, so it ends here.
        if (selectionManager.getSelectedContacts().isEmpty()) return
        val firstContact = selectionManager.getSelectedContacts().get(0)
        val mentions: ArrayList<String> = ArrayList()
        // JIDs are taken from the cached selection; they are only passed on by the group-message
        // branch.
        selectedContacts.forEach {
            mentions.add(it.jid)
        }
        when (v.id) {
            R.id.single_message_button -> {
                startActivity(
                    Intent(this, SingleConversationActivity::class.java).putExtra(
                        "EXTRA_JID",
                        firstContact.jid
                    )
                )
                finish()
            }
            R.id.single_call_button -> {
                // Without call permissions a request is sent, and the call is then started from
                // onPermissionsResult.
                if (permissionHelper.hasAllCallPermissions()) {
                    ChatHelpers.startCall2(this, firstContact, commsType == 3)
                    finish()
                } else {
                    permissionHelper.requestCallPermissions(this)
                }
            }
            R.id.group_message_layout -> {
                startActivity(
                    Intent(this, CreateGroupActivity::class.java)
                        .putExtra("EXTRA_GROUP_MEMBER_JIDS", mentions.toTypedArray())
                )
                finish()
            }
            R.id.group_call_layout -> {
                if (permissionHelper.hasAllCallPermissions()) {
                    // The listener is removed before the conference starts, so further taps on
                    // this button do nothing while the screen is still open.
                    v.setOnClickListener(null)
                    val participants = contactListMapper.getCallableContactPairs(selectedContacts)
                    if (ChatHelpers.startConference(HashSet(participants.map { selectionManager.getSelectedContacts().find { c -> c.jid == it.second } }), this)) finish()
                } else {
                    permissionHelper.requestCallPermissions(this)
                }
            }
        }
    }

    fun restoreDefaultTitle() {
        supportActionBar!!.setCustomView(R.layout.centered_title_selector)
        setActionBarTitle(getString(R.string.select_participants_selector))
        // Only the cached list is cleared here; updateSelectionState below reloads it from the
        // adapter, so the adapter's selection stays the same.
        selectedContacts.clear()
        newGroupAction.visibility = View.VISIBLE
        isAddingMembers = false
        updateSelectionState()
        // The dispatcher calls the most recently added enabled callback first, so from now on back
        // closes the activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            })
    }

    fun setActionBarTitle(title: String) {
        // Works only after setCustomView has installed a layout that contains titleTextView, as
        // onCreate, onClick and restoreDefaultTitle do.
        supportActionBar!!.customView.findViewById<TextView>(R.id.titleTextView).text = title
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                // In adding-members mode the home button leaves that mode instead of using the
                // default up handling.
                if (isAddingMembers) {
                    restoreDefaultTitle()
                    true
                } else
                    super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden whenever the screen pauses, using the fragment's view.
        ChatHelpers.hideKeyboard(applicationContext, findViewById(R.id.contact_selector_fragment))
    }

    override fun onConnectionEstablished() {
        // Connection changes are only logged; they do not change the selection or the UI.
        Timber.d("Connection established")
    }

    override fun onConnectionLost() {
        Timber.d("Connection lost")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    companion object {
        /**
         * Mode used when the intent has no "COMMS_TYPE" extra.
         */
        const val NONE: Int = 0
    }
}
