/*
 * Drives the profile settings screen. On resume it fills in account, device and build details, and
 * it lets the user replace the avatar with a photo from the camera or the gallery. Both sources
 * lead to cropAndUploadImage, which starts a square UCrop activity that writes into a temp file.
 * onActivityResult then hands the cropped uri, or a bitmap from fileService.createAvatar, to an
 * upload job on the view model's IO scope. The lock screen is paused before leaving for the camera
 * or gallery, and unpaused when a picker returns nothing or when any activity result arrives. Taps
 * on the build rows toggle the developer settings preference.
 */
package app.gallery

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import app.chat.JidHolder
import app.dialogs2.PermissionDialog
import app.files.FileService
import app.profile.AppConfig
import app.profile.avatar.UploadAvatarBitmapJob
import app.profile.avatar.UploadAvatarUriJob
import callbacks.CameraPermissionResultCallback
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.profile.viewmodel.ProfileFragmentViewModel
import com.yalantis.ucrop.UCrop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.EditAvatarClickListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permission.PermissionChecker
import fenvotor.com.saltim.R
import timber.log.Timber
import ui.resolveThemeColor
import ui.ViewHelpers.Companion.setViewVisible
import ui.showToast
import com.google.common.collect.Lists.newArrayList
import app.events.RefreshAccountInfoEvent
import java.io.File
import javax.inject.Inject
import app.account.AccountManager as DevSettingsService
import app.device.DeviceService
import app.device.PreferenceService
import app.resources.ResourceService
import app.saltaccount.SaltAccountService
import app.attachments.AttachmentHelper as HelperService
import app.lockscreen.LockScreenPauseService
import app.gallery.GalleryResultCallback as GalleryPermissionResultCallback

class ProfileSettingsFragment : ProfileSettingsFragmentBase(), View.OnClickListener {

    @field:Inject
    lateinit var devSettingsService: DevSettingsService

    @field:Inject
    lateinit var resourceService: ResourceService

    @field:Inject
    lateinit var deviceService: DeviceService

    @field:Inject
    lateinit var preferenceService: PreferenceService

    @field:Inject
    lateinit var saltAccountService: SaltAccountService

    @field:Inject
    lateinit var helperService: HelperService

    @field:Inject
    lateinit var fileService: FileService

    @field:Inject
    lateinit var permissionService: PermissionChecker

    @field:Inject
    lateinit var lockScreenPauseService: LockScreenPauseService

    lateinit var deviceIdState: TextView
    lateinit var aliasState: TextView
    lateinit var domainState: TextView
    lateinit var accountState: TextView
    lateinit var customerState: TextView
    lateinit var buildTitle: TextView
    lateinit var buildState: TextView

    lateinit var avatar: AvatarViewGroup
    lateinit var editAvatar: ImageView

    /**
     * Set by launchCamera just before the camera starts, and read back in cameraLauncher's
     * callback. Because it is lateinit, reading it before any launchCamera call throws.
     */
    lateinit var currentImageUri: Uri

    val profileViewModel by viewModels<ProfileFragmentViewModel>()

    lateinit var reportContent: Group

    /**
     * The launchers are registered as fields because registerForActivityResult must be called
     * before the fragment is started. Permission results go to the callback objects, which are
     * given this fragment.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), CameraPermissionResultCallback(this))

    private val galleryPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), GalleryPermissionResultCallback(this))

    /**
     * A null uri means the user left the picker without choosing, so the pause set in
     * checkGalleryPermission is undone here. A chosen uri goes on to cropping, and the pause stays
     * until onActivityResult.
     */
    val galleryLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri == null) lockScreenPauseService.setPaused(false)
            uri?.let {
                Timber.i("Returned uri: $uri")
                cropAndUploadImage(this@ProfileSettingsFragment, uri)
            }
        }

    /**
     * TakePicture writes the photo into currentImageUri and reports only whether it succeeded. On
     * true that same uri is cropped; otherwise the pause set in launchCamera is lifted.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { takenPicture: Boolean ->
            Timber.i("Camera picture taken?: $takenPicture")

            if (takenPicture) {
                cropAndUploadImage(this@ProfileSettingsFragment, currentImageUri)
            } else lockScreenPauseService.setPaused(false)
        }

    /**
     * After the permission dialog the system is asked through cameraPermissionLauncher, whose
     * callback opens the camera only once permission is granted.
     */
    fun checkCameraPermission(fragment: ProfileSettingsFragment) {
        // With permission the camera opens at once. Without it, the dialog's confirm action asks
        // the system, and the camera opens only if cameraPermissionLauncher's callback does so.
        if (fragment.permissionService.hasCameraPermission()) {
            fragment.launchCamera()
        } else {
            val perms = newArrayList("CAMERA")

            PermissionDialog.Launcher.show2(
                fragment.requireActivity(),
                perms,
                { cameraPermissionLauncher.launch(arrayOf(android.Manifest.permission.CAMERA)) }
            )
        }
    }

    /**
     * Works like checkCameraPermission, but for the gallery. With permission it pauses the lock
     * screen and opens a picker for any image type; otherwise the dialog's confirm action requests
     * the storage permissions that PermissionChecker returns.
     */
    fun checkGalleryPermission(fragment: ProfileSettingsFragment) {
        if (fragment.permissionService.hasImageAndVideoPermissions()) {
            fragment.lockScreenPauseService.setPaused(true)

            val launcher = fragment.galleryLauncher
            launcher.launch("image/*")
        } else {
            val perms = newArrayList("GALLERY_STORAGE")

            PermissionDialog.Launcher.show2(
                fragment.requireActivity(),
                perms,
                { galleryPermissionLauncher.launch(PermissionChecker.getStoragePermissions()) }
            )
        }
    }

    /**
     * Crops to a 1:1 ratio of at most 640 by 640 pixels with JPEG output, written to a fresh temp
     * file. If that file cannot be created, the method only logs and returns: no crop activity
     * starts and no setPaused call is made.
     */
    fun cropAndUploadImage(fragment: ProfileSettingsFragment, uri: Uri) {
        val createdTempFile = fragment.createTempImageFile()
        if (createdTempFile == null) {
            Timber.w("Temp image file was not created. Cannot continue to crop avatar image")
        } else {
            val tempFileUri = Uri.fromFile(createdTempFile)

            if (tempFileUri != null) {
                val ucrop = UCrop.of(uri, tempFileUri)
                    .withAspectRatio(1f, 1f)
                    .withMaxResultSize(640 /* max avatar size */, 640)

                val options = UCrop.Options()

                options.setCompressionFormat(Bitmap.CompressFormat.JPEG)

                options.setToolbarColor(
                    fragment.requireContext().resolveThemeColor(R.attr.primaryItemColor, R.color.primary)
                )

                options.setToolbarWidgetColor(
                    ContextCompat.getColor(fragment.requireContext(), R.color.white)
                )

                options.setStatusBarColor(
                    fragment.requireContext().resolveThemeColor(R.attr.primaryItemColor, R.color.primary)
                )

                options.setActiveWidgetColor(
                    ContextCompat.getColor(fragment.requireContext(), R.color.accent)
                )

                // The crop result comes back through onActivityResult with request code
                // UCrop.REQUEST_CROP, not through any of the registered launchers.
                fragment.startActivityForResult(ucrop.withOptions(options).getIntent(fragment.requireContext()), UCrop.REQUEST_CROP)
            }
        }
    }

    /**
     * Any exception from fileService.createImageTempFile is logged and reported as null. Callers
     * treat null as the signal to stop before launching anything.
     */
    public fun createTempImageFile(): File? {
        var tempFile: File? = null

        try {
            tempFile = fileService.createImageTempFile()
        } catch (e: Exception) {
            Timber.e("Failed to create temp file: $e")
        }

        return tempFile
    }

    /**
     * The lock screen is paused first. If the temp file cannot be created, the camera is not
     * launched.
     */
    public fun launchCamera() {
        lockScreenPauseService.setPaused(true)

        val tempPhotoFile = createTempImageFile()
        if (tempPhotoFile != null) {
            // The uri comes from the view model's fileService. The camera app writes into it, and
            // cameraLauncher later crops it.
            currentImageUri = profileViewModel.fileService.getFileUri(tempPhotoFile)

            cameraLauncher.launch(currentImageUri)
        }
    }

    /**
     * Unpauses the lock screen for every result, whatever its request code. An upload starts only
     * for an OK crop result that has data and an output uri. When createAvatar returns null, the
     * cropped uri is uploaded as it is; otherwise the returned bitmap is uploaded. Both jobs run
     * on Dispatchers.IO in the view model's scope rather than a scope tied to this fragment's
     * view.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        lockScreenPauseService.setPaused(false)

        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            data?.let {
                val resultUri = UCrop.getOutput(data)
                resultUri?.let {
                    Timber.i("Got cropped image uri")

                    val createAvatarFromBitmap = fileService.createAvatar(resultUri)
                    if (createAvatarFromBitmap == null) {
                        Timber.i("Uploading avatar from uri as dimensions are ok")
                        profileViewModel.viewModelScope.launch(
                            Dispatchers.IO,
                            block = UploadAvatarUriJob(profileViewModel, resultUri)
                        )
                    } else {
                        Timber.i("Uploading avatar from resized bitmap as original was too small")
                        profileViewModel.viewModelScope.launch(
                            Dispatchers.IO,
                            block = UploadAvatarBitmapJob(profileViewModel, createAvatarFromBitmap)
                        )
                    }
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            data?.let {
                Timber.i("Failed to get cropped image: ${UCrop.getError(data)}")
            }
        }
    }

    /**
     * Only buildTitle and buildState get this fragment as their click listener, so each tap on
     * either raises tapCount. For example, if enableTapCount were 5 and the preference off, the
     * fifth tap turns it on and shows the toast. If the preference is already on, reaching
     * disableTapCount turns it off and resets tapCount to 0.
     */
    override fun onClick(v: View) {
        val devSettings = devSettingsService
        devSettings.tapCount += 1
        val prefs = devSettings.preferenceService

        // Enough taps enable the developer settings; further taps up to the second limit disable them again.
        val shouldShowWarning: Boolean
        if (devSettings.tapCount == devSettings.enableTapCount &&
            !prefs.getBoolean("show_dev_settings", false)
        ) {
            prefs.putBoolean("show_dev_settings", true)
            shouldShowWarning = true
        } else {
            if (devSettings.tapCount == devSettings.disableTapCount &&
                prefs.getBoolean("show_dev_settings", false)
            ) {
                devSettings.tapCount = 0
                prefs.putBoolean("show_dev_settings", false)
            }
            shouldShowWarning = false
        }

        if (shouldShowWarning) {
            showToast("Developer Settings Enabled")
        }
    }

    /**
     * Runs only while the fragment is registered, between onStart and onStop. It takes the alias
     * from JidHolder's resource, whereas onResume takes it from saltAccountService.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: RefreshAccountInfoEvent) {
        aliasState.text = JidHolder.instance.jidResource

        avatar.refreshAvatar()
    }

    /**
     * All texts are rebound on every resume, so changes made elsewhere show up on return. The
     * account text replaces each "_at_" in the user part with "@".
     */
    override fun onResume() {
        super.onResume()

        aliasState.text = saltAccountService.getAlias()
        domainState.text = AppConfig.getProfileName()
        accountState.text = JidHolder.instance.jidUser.replace("_at_", "@")

        customerState.text = preferenceService.getString("customer_display", "")
        buildState.text = "11.32.0 (113200)"
        buildTitle.setOnClickListener(this)
        buildState.setOnClickListener(this)

        deviceIdState.text = deviceService.getDeviceId()

        // Resetting tapCount here means the taps that toggle developer settings must all happen
        // within one visit to the screen.
        devSettingsService.tapCount = 0

        avatar.refreshAvatar()

        editAvatar.setOnClickListener(EditAvatarClickListener(this@ProfileSettingsFragment, 3))

        reportContent.setViewVisible(false)
    }

    /**
     * Registration here is paired with unregister in onStop, so events are delivered only while
     * the fragment is started.
     */
    override fun onStart() {
        super.onStart()

        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    /**
     * The host is cast to SettingsActivity, so hosting this fragment in any other activity throws
     * ClassCastException. The lateinit views are bound here, which must happen before onResume
     * reads them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity() as SettingsActivity
        activity.supportActionBar?.let { actionBar ->
            actionBar.title = resourceService.getString(R.string.profile)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back_toolbar_white)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        view.findViewById<TextView>(R.id.alias_title)
        aliasState = view.findViewById<TextView>(R.id.alias_state)

        view.findViewById<TextView>(R.id.domain_title)
        domainState = view.findViewById<TextView>(R.id.domain_state)

        view.findViewById<TextView>(R.id.account_title)
        accountState = view.findViewById<TextView>(R.id.account_state)

        view.findViewById<TextView>(R.id.customer_title)
        customerState = view.findViewById<TextView>(R.id.customer_state)

        buildTitle = view.findViewById<TextView>(R.id.build_title)
        buildState = view.findViewById<TextView>(R.id.build_state)

        deviceIdState = view.findViewById<TextView>(R.id.device_id_state)

        avatar = view.findViewById(R.id.avatar)

        editAvatar = view.findViewById(R.id.edit_avatar)

        view.findViewById<TextView>(R.id.reports_version_state)
        reportContent = view.findViewById(R.id.reports_version)
    }
}
