/*
 * Walks the user through a queue of named permission groups, one screen at a time, and then asks
 * Android for the matching runtime permissions. onCreate builds the views and picks view factories
 * by the AppConfig profile name. It also copies the incoming list into selectedPermissions and
 * shows the head of the queue. Each press of the button moves the head out of the caller's
 * permissions list, which is changed in place, and into grantedPermissionGroups. When the list
 * empties, the callback receives those names and the dialog dismisses itself. Dismissal runs
 * onDismiss, which expands the copied list into manifest permission strings, pauses the
 * lock-screen service and makes one requestPermissions call on the activity.
 */
package app.dialogs2

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.widget.ImageSwitcher
import android.widget.TextSwitcher
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import app.lockscreen.LockScreenPauseService
import app.profile.AppConfig
import app.ui.SwitcherViewFactory
import permission.PermissionChecker
import fenvotor.com.saltim.R

/**
 * permissions is consumed in place by onClick, so the caller's list is empty once the last screen
 * is acknowledged. It must hold at least one entry when the dialog is created, because
 * updatePermissionContent reads index 0.
 */
class PermissionDialog2(private val activity: Activity,
                        private val permissions: ArrayList<String>,
                        private val acknowledgedListener: ResultCallback,
                        private val lockScreenPauseService: LockScreenPauseService,
                        private val permissionService: PermissionChecker
                        )
    : Dialog(activity, R.style.InfoDialog), android.view.View.OnClickListener, android.content.DialogInterface.OnDismissListener {
    /**
     * These four views are bound in onCreate. updatePermissionContent and onClick both use them,
     * so neither may run before the dialog has been created.
     */
    lateinit var titleSwitcher: TextSwitcher
    lateinit var descriptionSwitcher: TextSwitcher
    lateinit var iconSwitcher: ImageSwitcher
    lateinit var actionButton: android.widget.Button

    /**
     * A copy of the full queue, taken in onCreate before any click can shrink permissions.
     * onDismiss reads this copy, so every queued group is requested no matter how many screens the
     * user went through.
     */
    private val selectedPermissions = ArrayList<String>()
    /**
     * Names acknowledged so far, kept in click order and handed to the callback once the queue is
     * empty.
     */
    private val grantedPermissionGroups = ArrayList<String>()

    /**
     * Always renders permissions[0], the head of the queue. onClick removes the head and then
     * calls this method to show the next one.
     */
    private fun updatePermissionContent() {
        val permission = permissions[0]
        val pm = context.packageManager
        // The app label fills the format slots of the description strings. If the package lookup
        // fails, the literal "Application" is used instead.
        val appName: CharSequence = try {
            pm.getApplicationLabel(pm.getApplicationInfo(context.packageName, 0))
        }
        catch (_: PackageManager.NameNotFoundException) {
            "Application"
        }

        data class CapabilityInfo(val icon: Int, val title: String, val description: String)

        // Resolves both strings from resources and passes the description through String.format
        // with args. Each description resource must therefore accept the arguments passed;
        // MICROPHONE passes the label twice.
        fun capability(iconRes: Int, titleRes: Int, descRes: Int, vararg args: CharSequence): CapabilityInfo =
            CapabilityInfo(iconRes, context.getString(titleRes), context.getString(descRes).format(*args))

        // The profile name only selects the drawable set, since the title and description
        // resources are the same in all three branches. The five storage names share one screen,
        // as do the three address-book names and the two Bluetooth names. A name outside a
        // branch's list gets the grey background drawable and the literal text "null".
        val capability: CapabilityInfo = when (AppConfig.getProfileName()) {
            "ENVESTNET" -> when (permission) {
                "GALLERY_STORAGE", "STORAGE", "VIDEO_STORAGE", "IMAGE_STORAGE", "FILE_STORAGE" ->
                    capability(R.drawable.ic_permission_storage_envestnet, R.string.storage_access, R.string.storage_access_desc, appName)
                "READ_PHONE_STATE" ->
                    capability(R.drawable.ic_phone_state_access_envestnet, R.string.read_phone_state_access, R.string.read_phone_state_access_desc, appName)
                "ADDRESS_BOOK", "ADDRESS_BOOK_EMAIL", "ADDRESS_BOOK_PHONE" ->
                    capability(R.drawable.ic_permission_addressbook_envestnet, R.string.address_book_access, R.string.address_book_access_desc, appName)
                "LOCATION" ->
                    capability(R.drawable.ic_permission_location_envestnet, R.string.location_access, R.string.location_access_desc, appName)
                "TELEPHONE" ->
                    capability(R.drawable.ic_permission_telephone_envestnet, R.string.telephone_access, R.string.telephone_access_desc, appName)
                "BLUETOOTH_CONNECT", "BLUETOOTH" ->
                    capability(R.drawable.ic_bluetooth_envestnet, R.string.bluetooth_access, R.string.bluetooth_access_desc, appName)
                "NOTIFICATIONS" ->
                    capability(R.drawable.ic_permission_notifications_envestnet, R.string.notifications_permission, R.string.notifications_permission_desc, appName)
                "AUDIO_STORAGE" ->
                    capability(R.drawable.audio_permission_icon_envestnet, R.string.audio_access, R.string.audio_access_desc, appName)
                "CRITICAL_ALERTS" ->
                    capability(R.drawable.critical_alert_envestnet, R.string.critical_alerts, R.string.critical_alerts_info_dialog_body, appName)
                "MICROPHONE" ->
                    capability(R.drawable.ic_permission_microphone_envestnet, R.string.microphone_access, R.string.microphone_access_desc, appName, appName)
                "CAMERA" ->
                    capability(R.drawable.ic_permission_camera_envestnet, R.string.camera_access, R.string.camera_access_desc, appName)
                else -> CapabilityInfo(R.drawable.bg_light_grey, "null", "null")
            }
            "WABASH" -> when (permission) {
                "GALLERY_STORAGE", "STORAGE", "VIDEO_STORAGE", "IMAGE_STORAGE", "FILE_STORAGE" ->
                    capability(R.drawable.ic_permission_storage_wabash, R.string.storage_access, R.string.storage_access_desc, appName)
                "READ_PHONE_STATE" ->
                    capability(R.drawable.ic_phone_state_access_wabash, R.string.read_phone_state_access, R.string.read_phone_state_access_desc, appName)
                "ADDRESS_BOOK", "ADDRESS_BOOK_EMAIL", "ADDRESS_BOOK_PHONE" ->
                    capability(R.drawable.ic_permission_addressbook_wabash, R.string.address_book_access, R.string.address_book_access_desc, appName)
                "LOCATION" ->
                    capability(R.drawable.ic_permission_location_wabash, R.string.location_access, R.string.location_access_desc, appName)
                "TELEPHONE" ->
                    capability(R.drawable.ic_permission_telephone_wabash, R.string.telephone_access, R.string.telephone_access_desc, appName)
                "BLUETOOTH_CONNECT", "BLUETOOTH" ->
                    capability(R.drawable.ic_bluetooth_wabash, R.string.bluetooth_access, R.string.bluetooth_access_desc, appName)
                "NOTIFICATIONS" ->
                    capability(R.drawable.ic_permission_notifications_wabash, R.string.notifications_permission, R.string.notifications_permission_desc, appName)
                "AUDIO_STORAGE" ->
                    capability(R.drawable.audio_permission_icon_wabash, R.string.audio_access, R.string.audio_access_desc, appName)
                "CRITICAL_ALERTS" ->
                    capability(R.drawable.critical_alert_wabash, R.string.critical_alerts, R.string.critical_alerts_info_dialog_body, appName)
                "MICROPHONE" ->
                    capability(R.drawable.ic_permission_microphone_wabash, R.string.microphone_access, R.string.microphone_access_desc, appName, appName)
                "CAMERA" ->
                    capability(R.drawable.ic_permission_camera_wabash, R.string.camera_access, R.string.camera_access_desc, appName)
                else -> CapabilityInfo(R.drawable.bg_light_grey, "null", "null")
            }
            else -> when (permission) {
                "GALLERY_STORAGE", "STORAGE", "VIDEO_STORAGE", "IMAGE_STORAGE", "FILE_STORAGE" ->
                    capability(R.drawable.ic_permission_storage, R.string.storage_access, R.string.storage_access_desc, appName)
                "READ_PHONE_STATE" ->
                    capability(R.drawable.ic_phone_state_access, R.string.read_phone_state_access, R.string.read_phone_state_access_desc, appName)
                "ADDRESS_BOOK", "ADDRESS_BOOK_EMAIL", "ADDRESS_BOOK_PHONE" ->
                    capability(R.drawable.ic_permission_addressbook, R.string.address_book_access, R.string.address_book_access_desc, appName)
                "LOCATION" ->
                    capability(R.drawable.ic_permission_location, R.string.location_access, R.string.location_access_desc, appName)
                "TELEPHONE" ->
                    capability(R.drawable.ic_permission_telephone, R.string.telephone_access, R.string.telephone_access_desc, appName)
                "BLUETOOTH_CONNECT", "BLUETOOTH" ->
                    capability(R.drawable.ic_permission_bluetooth, R.string.bluetooth_access, R.string.bluetooth_access_desc, appName)
                "NOTIFICATIONS" -> {
                    capability(R.drawable.ic_permission_notifications, R.string.notifications_permission, R.string.notifications_permission_desc, appName)
                }
                "AUDIO_STORAGE" ->
                    capability(R.drawable.audio_permission_icon, R.string.audio_access, R.string.audio_access_desc, appName)
                "CRITICAL_ALERTS" ->
                    capability(R.drawable.critical_alert, R.string.critical_alerts, R.string.critical_alerts_info_dialog_body, appName)
                "MICROPHONE" ->
                    capability(R.drawable.ic_permission_microphone, R.string.microphone_access, R.string.microphone_access_desc, appName, appName)
                "CAMERA" ->
                    capability(R.drawable.ic_permission_camera, R.string.camera_access, R.string.camera_access_desc, appName)
                else -> CapabilityInfo(R.drawable.bg_light_grey, "null", "null")
            }
        }
        // Setting content on a switcher loads it into the hidden child view and swaps it in, which
        // plays the in and out animations set up in onCreate.
        iconSwitcher.setImageDrawable(AppCompatResources.getDrawable(context, capability.icon))
        titleSwitcher.setText(capability.title)
        descriptionSwitcher.setText(capability.description)
    }

    /**
     * Trace with ["CAMERA","LOCATION","MICROPHONE"]: the first click records CAMERA, leaves two
     * entries, keeps "next" and shows LOCATION. The second click leaves one entry, switches the
     * label to "got it" and shows MICROPHONE. The third click empties the list, passes all three
     * names to the callback and dismisses.
     */
    override fun onClick(view: android.view.View?) {
        if (view?.id == R.id.permission_button) {
            // The head is recorded before it is removed; first() and index 0 refer to the same
            // entry.
            grantedPermissionGroups.add(permissions.first())
            permissions.removeAt(0)
            // The callback runs before dismiss(), so the listener gets the result before onDismiss
            // issues the system request.
            if (permissions.size == 0) {
                acknowledgedListener.onResult(grantedPermissionGroups)
                dismiss()
            } else {
                // The label reflects what remains after removal. More than one entry shows next,
                // exactly one shows got_it, which is the same rule onCreate uses for the first
                // screen.
                if (permissions.size > 1) {
                    actionButton.text = context.getString(R.string.next)
                    updatePermissionContent()
                } else if (permissions.size == 1) {
                    actionButton.text = context.getString(R.string.got_it)
                    updatePermissionContent()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_permissions)
            // Back presses and outside taps cannot close the dialog, so within this class it ends
            // through the button sequence.
            setCancelable(false)
            titleSwitcher = findViewById(R.id.permission_title)
            descriptionSwitcher = findViewById(R.id.permission_description)
            iconSwitcher = findViewById(R.id.permission_icon)
            actionButton = findViewById(R.id.permission_button)

            // Clears the window's default background and makes the dialog span the full screen
            // width, with its height sized to the content.
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
            // Factories must be set before the first setText or setImageDrawable call, because
            // setFactory creates a switcher's two child views. updatePermissionContent therefore
            // runs only at the end of onCreate.
            if (AppConfig.getProfileName() == "ENVESTNET") {
                titleSwitcher.setFactory(BrandedTitleFactory(this))
                descriptionSwitcher.setFactory(BrandedDescriptionFactory(this))
                iconSwitcher.setFactory(BrandedIconFactory(this))
            } else if (AppConfig.getProfileName() == "WABASH") {
                titleSwitcher.setFactory(SwitcherViewFactory(this, 1))
                descriptionSwitcher.setFactory(PartnerDescriptionFactory(this))
                iconSwitcher.setFactory(PartnerIconFactory(this))
            } else {
                titleSwitcher.setFactory(DialogTitleFactory(this))
                descriptionSwitcher.setFactory(DialogDescriptionFactory(this))
                iconSwitcher.setFactory(DialogIconFactory(this))
            }

            // One Animation instance of each kind is shared by all three switchers, so icon, title
            // and description move together.
            val inAnimation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.fab_slide_in_from_right)
            val outAnimation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.fab_slide_out_to_left)

            // Sets the in animation to 250 ms with an anticipate-overshoot curve and the out
            // animation to 150 ms.
            inAnimation.duration = 250
            outAnimation.duration = 150
            inAnimation.interpolator = android.view.animation.AnticipateOvershootInterpolator()

            titleSwitcher.setInAnimation(inAnimation)
            descriptionSwitcher.setInAnimation(inAnimation)
            iconSwitcher.setInAnimation(inAnimation)

            titleSwitcher.setOutAnimation(outAnimation)
            descriptionSwitcher.setOutAnimation(outAnimation)
            iconSwitcher.setOutAnimation(outAnimation)

            actionButton.setOnClickListener(this)
            // Same rule as in onClick: a queue of three starts on next, and a queue of one starts
            // on got_it.
            actionButton.text = context.getString(if (permissions.size > 1) R.string.next else R.string.got_it)
            // The copy must be taken here, before any click can remove entries from permissions.
            selectedPermissions.addAll(permissions)

            // Registering itself means onDismiss runs on every dismissal, whether it comes from
            // onClick or from elsewhere.
            setOnDismissListener(this)
            updatePermissionContent()
    }

    // Maps the shown permission groups to Android permissions and requests them.
    override fun onDismiss(dialogInterface: android.content.DialogInterface?) {
        // Each group expands to one or more manifest names, and groups with no branch, such as
        // CRITICAL_ALERTS, add nothing. Overlapping groups can add a name twice. For example,
        // STORAGE plus IMAGE_STORAGE on API 33+ adds READ_MEDIA_IMAGES and WRITE_EXTERNAL_STORAGE
        // twice each.
        val ps = ArrayList<String>()
        for (permission in selectedPermissions) {
            when (permission) {
                "GALLERY_STORAGE" -> {
                    when {
                        // From API 33, external-storage reads are split into per-media
                        // permissions; older versions fall back to READ_EXTERNAL_STORAGE.
                        // WRITE_EXTERNAL_STORAGE is added on every version.
                        Build.VERSION.SDK_INT >= 33 -> {
                            ps.add(android.Manifest.permission.READ_MEDIA_IMAGES)
                            ps.add(android.Manifest.permission.READ_MEDIA_VIDEO)
                        }
                        else -> ps.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                    ps.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }

                "READ_PHONE_STATE" -> {
                    ps.add(android.Manifest.permission.READ_PHONE_STATE)
                }

                "ADDRESS_BOOK", "ADDRESS_BOOK_EMAIL", "ADDRESS_BOOK_PHONE" -> {
                    ps.add(android.Manifest.permission.READ_CONTACTS)
                }

                "LOCATION" -> {
                    ps.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
                }

                "STORAGE", "FILE_STORAGE" -> {
                    when {
                        // STORAGE and FILE_STORAGE ask for all three media kinds on API 33+, which
                        // gives four names together with WRITE_EXTERNAL_STORAGE.
                        Build.VERSION.SDK_INT >= 33 -> {
                            ps.add(android.Manifest.permission.READ_MEDIA_AUDIO)
                            ps.add(android.Manifest.permission.READ_MEDIA_IMAGES)
                            ps.add(android.Manifest.permission.READ_MEDIA_VIDEO)
                        }
                        else -> ps.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                    ps.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }

                "VIDEO_STORAGE" -> {
                    when {
                        Build.VERSION.SDK_INT >= 33 -> ps.add(android.Manifest.permission.READ_MEDIA_VIDEO)
                        else -> ps.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                    ps.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }

                "TELEPHONE" -> {
                    ps.add(android.Manifest.permission.CALL_PHONE)
                }

                "BLUETOOTH_CONNECT", "BLUETOOTH" -> {
                    ps.add(android.Manifest.permission.BLUETOOTH)
                    // BLUETOOTH_CONNECT exists from API 31. Below that only the legacy BLUETOOTH
                    // name is added, which gives a one-item list for this group.
                    if (Build.VERSION.SDK_INT >= 31) {
                        ps.add(android.Manifest.permission.BLUETOOTH_CONNECT)
                    }
                }

                "NOTIFICATIONS" -> {
                    ps.add(android.Manifest.permission.POST_NOTIFICATIONS)
                }

                "IMAGE_STORAGE" -> {
                    when {
                        Build.VERSION.SDK_INT >= 33 -> ps.add(android.Manifest.permission.READ_MEDIA_IMAGES)
                        else -> ps.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                    ps.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }

                "AUDIO_STORAGE" -> {
                    when {
                        Build.VERSION.SDK_INT >= 33 -> ps.add(android.Manifest.permission.READ_MEDIA_AUDIO)
                        else -> ps.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                    ps.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }

                "MICROPHONE" -> ps.add(android.Manifest.permission.RECORD_AUDIO)

                "CAMERA" -> ps.add(android.Manifest.permission.CAMERA)
            }
        }

        // A list that is empty because only unmapped groups were queued skips both the lock-screen
        // pause and the request.
        if (ps.isNotEmpty()) {
            // The pause is set just before the request is issued.
            lockScreenPauseService.setPaused(true)
            when {
                ps.size == 1 -> {
                    // A lone permission picks its own request code, and anything not matched below
                    // keeps 107. ["CAMERA"] gives 103 and ["LOCATION"] gives 106. ["TELEPHONE"]
                    // maps to CALL_PHONE and ["READ_PHONE_STATE"] to READ_PHONE_STATE; neither
                    // matches, so both stay 107.
                    var requestCode = 107
                    val permissionsArray = ps.toTypedArray()
                    when (ps[0]) {
                        android.Manifest.permission.READ_CONTACTS -> requestCode = 101
                        android.Manifest.permission.CAMERA -> requestCode = 103
                        android.Manifest.permission.ACCESS_FINE_LOCATION -> requestCode = 106
                        android.Manifest.permission.POST_NOTIFICATIONS -> requestCode = 108
                    }
                    ActivityCompat.requestPermissions(activity, permissionsArray, requestCode)
                }
                else -> {
                    // Every request with two or more names uses 107. GALLERY_STORAGE on API 33+,
                    // for example, yields three names and lands here.
                    ActivityCompat.requestPermissions(activity, ps.toTypedArray(), 107)
                }
            }
        }
    }
}
