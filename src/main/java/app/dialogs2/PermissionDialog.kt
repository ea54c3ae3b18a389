/*
 * Shows a non-cancelable, full-width dialog that explains one permission at a time. It picks an
 * icon, a title and a description from the first entry of the given list and from the active
 * AppConfig profile. onCreate inflates the layout, binds the two TextSwitchers and the
 * ImageSwitcher, and gives each one a profile-specific view factory plus the shared slide
 * animations. It then calls updateContent, which must come after the factories are set. The
 * button's click listener and the dismiss listener are both constructed with this dialog, and
 * Launcher offers static entry points that build and show it.
 */
package app.dialogs2

import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageSwitcher
import android.widget.TextSwitcher
import androidx.appcompat.content.res.AppCompatResources
import app.profile.AppConfig
import fenvotor.com.saltim.R

/**
 * Uses the InfoDialog style. The first element of permissions must exist, because both onCreate
 * and updateContent index it directly, so an empty list throws IndexOutOfBoundsException.
 */
class PermissionDialog(
    activityContext: Context,
    permissions: ArrayList<String>,
    val onDismissCallback: () -> Unit
) : Dialog(activityContext, R.style.InfoDialog) {

    /**
     * Holds the same list object the caller passed, exposed read-only, so later changes made
     * through the caller's ArrayList show up here and in updateContent.
     */
    val permissions: List<String> = permissions

    /**
     * The lateinit views are assigned only in onCreate, so calling updateContent before the dialog
     * is created throws UninitializedPropertyAccessException.
     */
    lateinit var permissionTitle: TextSwitcher
    lateinit var permissionDescription: TextSwitcher
    lateinit var permissionIcon: ImageSwitcher
    lateinit var permissionButton: Button

    /**
     * Filled in onCreate with every entry of permissions, in the same order, before the first
     * updateContent call.
     */
    val grantedPermissions = ArrayList<String>()

    /**
     * Loaded with the dialog's context, which already exists while the property initializers run.
     * The duration set here replaces whatever the animation resource declares, giving a 250 ms
     * slide-in.
     */
    val inAnimation: Animation =
        AnimationUtils.loadAnimation(context, R.anim.fab_slide_in_from_right).apply {
            duration = 250L
        }

    /**
     * The slide-out is shorter than the slide-in, at 150 ms. Both Animation objects are shared by
     * all three switchers, so editing one field changes the transition of the title, the
     * description and the icon together.
     */
    val outAnimation: Animation =
        AnimationUtils.loadAnimation(context, R.anim.fab_slide_out_to_left).apply {
            duration = 150L
        }

    /**
     * Each call rebuilds the content from permissions[0] and the current profile, then pushes it
     * into the switchers, which animate the change.
     */
    fun updateContent() {
        val packageManager = context.packageManager
        // Looks up the app's own package, and NameNotFoundException becomes null instead of
        // propagating.
        val applicationInfo: ApplicationInfo? = try {
            packageManager.getApplicationInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // Fall back to a generic label when the application info can't be read
        val appName: CharSequence =
            if (applicationInfo != null) packageManager.getApplicationLabel(applicationInfo)
            else "Application"

        // The outer when selects the drawable set by comparing the profile name as an exact,
        // case-sensitive string. The inner when maps the permission key. All three branches share
        // the same title and description strings and differ only in icons. For example, under a
        // profile outside the two named ones, "IMAGE_STORAGE" yields ic_permission_storage with
        // the storage_access texts.
        val (icon, title, description) = when {
            // Each description format receives the app label. The microphone entries pass it
            // twice. An unrecognised key falls to bg_light_grey with the literal text "null" for
            // both title and description.
            AppConfig.getProfileName() == "ENVESTNET" -> when (permissions[0]) {
                "TELEPHONE" -> Triple(
                    R.drawable.ic_permission_telephone_envestnet,
                    context.getString(R.string.telephone_access),
                    context.getString(R.string.telephone_access_desc).format(appName)
                )
                "LOCATION" -> Triple(
                    R.drawable.ic_permission_location_envestnet,
                    context.getString(R.string.location_access),
                    context.getString(R.string.location_access_desc).format(appName)
                )
                "ADDRESS_BOOK" -> Triple(
                    R.drawable.ic_permission_addressbook_envestnet,
                    context.getString(R.string.address_book_access),
                    context.getString(R.string.address_book_access_desc).format(appName)
                )
                "AUDIO_STORAGE" -> Triple(
                    R.drawable.audio_permission_icon_envestnet,
                    context.getString(R.string.audio_access),
                    context.getString(R.string.audio_access_desc).format(appName)
                )
                "GALLERY_STORAGE", "STORAGE", "VIDEO_STORAGE", "IMAGE_STORAGE", "FILE_STORAGE" -> Triple(
                    R.drawable.ic_permission_storage_envestnet,
                    context.getString(R.string.storage_access),
                    context.getString(R.string.storage_access_desc).format(appName)
                )
                "MICROPHONE" -> Triple(
                    R.drawable.ic_permission_microphone_envestnet,
                    context.getString(R.string.microphone_access),
                    context.getString(R.string.microphone_access_desc).format(appName, appName)
                )
                "CAMERA" -> Triple(
                    R.drawable.ic_permission_camera_envestnet,
                    context.getString(R.string.camera_access),
                    context.getString(R.string.camera_access_desc).format(appName)
                )
               "READ_PHONE_STATE" -> Triple(
                   R.drawable.ic_phone_state_access_envestnet,
                   context.getString(R.string.read_phone_state_access),
                   context.getString(R.string.read_phone_state_access_desc).format(appName)
               )
                "BLUETOOTH_CONNECT", "BLUETOOTH" -> Triple(
                    R.drawable.ic_bluetooth_envestnet,
                    context.getString(R.string.bluetooth_access),
                    context.getString(R.string.bluetooth_access_desc).format(appName)
                )
                else -> Triple(R.drawable.bg_light_grey, "null", "null")
            }
            // Mirrors the branch above key for key, with the drawables of this profile.
            AppConfig.getProfileName() == "WABASH" -> when (permissions[0]) {
                "TELEPHONE" -> Triple(
                    R.drawable.ic_permission_telephone_wabash,
                    context.getString(R.string.telephone_access),
                    context.getString(R.string.telephone_access_desc).format(appName)
                )
                "LOCATION" -> Triple(
                    R.drawable.ic_permission_location_wabash,
                    context.getString(R.string.location_access),
                    context.getString(R.string.location_access_desc).format(appName)
                )
                "ADDRESS_BOOK" -> Triple(
                    R.drawable.ic_permission_addressbook_wabash,
                    context.getString(R.string.address_book_access),
                    context.getString(R.string.address_book_access_desc).format(appName)
                )
                "AUDIO_STORAGE" -> Triple(
                    R.drawable.audio_permission_icon_wabash,
                    context.getString(R.string.audio_access),
                    context.getString(R.string.audio_access_desc).format(appName)
                )
                "GALLERY_STORAGE", "STORAGE", "VIDEO_STORAGE", "IMAGE_STORAGE", "FILE_STORAGE" -> Triple(
                    R.drawable.ic_permission_storage_wabash,
                    context.getString(R.string.storage_access),
                    context.getString(R.string.storage_access_desc).format(appName)
                )
                "MICROPHONE" -> Triple(
                    R.drawable.ic_permission_microphone_wabash,
                    context.getString(R.string.microphone_access),
                    context.getString(R.string.microphone_access_desc).format(appName, appName)
                )
                "CAMERA" -> Triple(
                    R.drawable.ic_permission_camera_wabash,
                    context.getString(R.string.camera_access),
                    context.getString(R.string.camera_access_desc).format(appName)
                )
                "READ_PHONE_STATE" -> Triple(
                    R.drawable.ic_phone_state_access_wabash,
                    context.getString(R.string.read_phone_state_access),
                    context.getString(R.string.read_phone_state_access_desc).format(appName)
                )
                "BLUETOOTH_CONNECT", "BLUETOOTH" -> Triple(
                    R.drawable.ic_bluetooth_wabash,
                    context.getString(R.string.bluetooth_access),
                    context.getString(R.string.bluetooth_access_desc).format(appName)
                )
                else -> Triple(R.drawable.bg_light_grey, "null", "null")
            }
            else -> when (permissions[0]) {
                "TELEPHONE" -> Triple(
                    R.drawable.ic_permission_telephone,
                    context.getString(R.string.telephone_access),
                    context.getString(R.string.telephone_access_desc).format(appName)
                )
                "LOCATION" -> Triple(
                    R.drawable.ic_permission_location,
                    context.getString(R.string.location_access),
                    context.getString(R.string.location_access_desc).format(appName)
                )
                "ADDRESS_BOOK" -> Triple(
                    R.drawable.ic_permission_addressbook,
                    context.getString(R.string.address_book_access),
                    context.getString(R.string.address_book_access_desc).format(appName)
                )
                "AUDIO_STORAGE" -> Triple(
                    R.drawable.audio_permission_icon,
                    context.getString(R.string.audio_access),
                    context.getString(R.string.audio_access_desc).format(appName)
                )
                "GALLERY_STORAGE", "STORAGE", "VIDEO_STORAGE", "IMAGE_STORAGE", "FILE_STORAGE" -> Triple(
                    R.drawable.ic_permission_storage,
                    context.getString(R.string.storage_access),
                    context.getString(R.string.storage_access_desc).format(appName)
                )
                "MICROPHONE" -> Triple(
                    R.drawable.ic_permission_microphone,
                    context.getString(R.string.microphone_access),
                    context.getString(R.string.microphone_access_desc).format(appName, appName)
                )
                "CAMERA" -> Triple(
                    R.drawable.ic_permission_camera,
                    context.getString(R.string.camera_access),
                    context.getString(R.string.camera_access_desc).format(appName)
                )
                "READ_PHONE_STATE" -> Triple(
                    R.drawable.ic_phone_state_access,
                    context.getString(R.string.read_phone_state_access),
                    context.getString(R.string.read_phone_state_access_desc).format(appName)
                )
                "BLUETOOTH_CONNECT", "BLUETOOTH" -> Triple(
                    R.drawable.ic_permission_bluetooth,
                    context.getString(R.string.bluetooth_access),
                    context.getString(R.string.bluetooth_access_desc).format(appName)
                )
                else -> Triple(R.drawable.bg_light_grey, "null", "null")
            }
        }

        // On an ImageSwitcher this puts the drawable into the hidden child and shows it, so the in
        // and out animations run even on the first fill from onCreate.
        permissionIcon.setImageDrawable(AppCompatResources.getDrawable(context, icon))
        // TextSwitcher.setText writes into the next child view and switches to it, which requires
        // the factory from onCreate to have created the children already.
        permissionTitle.setText(title)
        permissionDescription.setText(description)
    }

    /**
     * The order matters. The layout must be set before findViewById, and the factories and
     * animations must be attached before updateContent sets any text or image.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_permissions)
        // Back presses and touches outside the dialog no longer dismiss it, so it closes only when
        // code calls dismiss or cancel.
        setCancelable(false)
        // The transparent background lets the layout's own shape show. The dialog fills the screen
        // width while its height follows the content.
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        }

        permissionTitle = findViewById(R.id.permission_title)
        permissionDescription = findViewById(R.id.permission_description)
        permissionIcon = findViewById(R.id.permission_icon)
        permissionButton = findViewById(R.id.permission_button)

        // The profile name is read again here, independently of updateContent. Each branch
        // attaches three factories and the same shared animation pair.
        when {
            AppConfig.getProfileName() == "ENVESTNET" -> {
                permissionTitle.setFactory(EnvestnetTitleFactory(permissionTitle))
                permissionTitle.inAnimation = inAnimation
                permissionTitle.outAnimation = outAnimation

                permissionDescription.setFactory(EnvestnetDescriptionFactory(permissionDescription))
                permissionDescription.inAnimation = inAnimation
                permissionDescription.outAnimation = outAnimation

                permissionIcon.setFactory(EnvestnetIconFactory(permissionIcon))
                permissionIcon.inAnimation = inAnimation
                permissionIcon.outAnimation = outAnimation
            }
            AppConfig.getProfileName() == "WABASH" -> {
                permissionTitle.setFactory(WabashTitleFactory(permissionTitle))
                permissionTitle.inAnimation = inAnimation
                permissionTitle.outAnimation = outAnimation

                permissionDescription.setFactory(WabashDescriptionFactory(permissionDescription))
                permissionDescription.inAnimation = inAnimation
                permissionDescription.outAnimation = outAnimation

                // In this profile the icon switcher uses DataSaverIconFactory, not a factory with
                // the profile's own name.
                permissionIcon.setFactory(DataSaverIconFactory(permissionIcon))
                permissionIcon.inAnimation = inAnimation
                permissionIcon.outAnimation = outAnimation
            }
            else -> {
                permissionTitle.setFactory(DataSaverTitleFactory(permissionTitle))
                permissionTitle.inAnimation = inAnimation
                permissionTitle.outAnimation = outAnimation

                permissionDescription.setFactory(DataSaverDescriptionFactory(permissionDescription))
                permissionDescription.inAnimation = inAnimation
                permissionDescription.outAnimation = outAnimation

                permissionIcon.setFactory(ImageSwitcherFactory(permissionIcon))
                permissionIcon.inAnimation = inAnimation
                permissionIcon.outAnimation = outAnimation
            }
        }

        // The listener receives both this dialog and the button.
        permissionButton.setOnClickListener(PermissionButtonClickListener(this, permissionButton))
        // The label depends on the count when the dialog is created. For example, three
        // permissions show the next text, while a single permission shows got_it.
        permissionButton.text =
            if (permissions.size > 1) permissionButton.context.getString(R.string.next)
            else permissionButton.context.getString(R.string.got_it)

        /* Populate permission array */
        grantedPermissions.addAll(permissions)

        /* Populate permission content in dialog */
        updateContent()

        /* Notify of dialog being dismissed */
        setOnDismissListener(ActionDismissListener(this))
    }

    /**
     * Groups the factory functions. Each call builds a new dialog and shows it at once, so the
     * caller keeps no reference to it.
     */
    object Launcher {
        /**
         * With JvmStatic, Java callers can write PermissionDialog.Launcher.show(...) without going
         * through INSTANCE.
         */
        @JvmStatic
        fun show(activityContext: Context,
                 permissions: ArrayList<String>,
                 onDismissCallback: () -> Unit) =
            PermissionDialog(activityContext, permissions, onDismissCallback).show()

        /** As show: [onDismissCallback] asks the system for the permissions through the caller's launcher. */
        @JvmStatic
        fun show2(activityContext: Context,
                  permissions: ArrayList<String>,
                  onDismissCallback: () -> Unit) = show(activityContext, permissions, onDismissCallback)
    }
}
