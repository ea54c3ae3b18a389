/*
 * Lets the user rename a group and change its avatar. The group id comes from the launching
 * intent's extras and goes to the view model. Its groupData feeds the name field and the avatar
 * view, and binds the done and avatar click listeners. An avatar change runs a permission check,
 * opens the camera or the gallery, crops the image into a fresh temp file, and uploads the crop
 * result through the view model in onActivityResult. loadingState is paused before the camera or
 * picker opens and unpaused on a cancel or crop outcome. While started, the screen reloads the
 * group when a GroupLeftEvent is posted.
 */
package com.fenvotor.saltim.ui.editgroupinfo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.fenvotor.saltim.ui.activities.BaseActivity
import base.CameraPermissionCallback
import base.GalleryPermissionCallback
import base.OnAvatarClickListener
import base.OnDoneClickListener
import callbacks.PermissionResultCallback
import app.groups.GroupManager
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.editgroupinfo.viewmodel.EditGroupActivityViewModel
import com.yalantis.ucrop.UCrop
import app.dialogs2.PermissionDialog
import events.GroupLeftEvent
import app.files.FileService
import app.lockscreen.LockScreenPauseService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import permission.PermissionChecker
import fenvotor.com.saltim.R
import storage.StoragePermissionResultCallback
import timber.log.Timber
import ui.cropImage
import ui.registerGetContent
import ui.registerTakePicture
import com.google.common.collect.Lists.newArrayList
import java.io.File
import javax.inject.Inject

class EditGroupActivity : BaseActivity() {

    /**
     * Lazy delegate scoped to this activity, so the same view model instance outlives
     * configuration changes and is created on first access.
     */
    val viewModel by viewModels<EditGroupActivityViewModel>()
    @Inject
    lateinit var loadingState: LockScreenPauseService
    /**
     * Set by launchCamera just before the camera opens and read back in takePictureLauncher's
     * callback as the crop source; it holds only the latest capture.
     */
    var cameraImageUri: Uri? = null

    lateinit var groupNameEt: EditText
    lateinit var done: ImageView
    lateinit var avatar: AvatarViewGroup

    @Inject
    lateinit var chatStore: GroupManager
    @Inject
    lateinit var fileService: FileService
    @Inject
    lateinit var permissionService: PermissionChecker

    fun initListeners() {
        /* intentionally empty; this method is required by `BaseActivity`. */
    }

    fun initObservers() {
        /* intentionally empty; this method is required by `BaseActivity`. */
    }

    /**
     * Works through the passed activity's members rather than this. Without camera permission it
     * shows the permission dialog with CameraPermissionCallback instead of opening the camera.
     */
    fun launchCameraWithPermission(activity: EditGroupActivity) {
        val hasCameraPermission = activity.permissionService.hasCameraPermission()
        if (!hasCameraPermission) {
            PermissionDialog.Launcher.show(
                activity,
                newArrayList("CAMERA"),
                CameraPermissionCallback(activity)
            )
        } else {
            activity.launchCamera()
        }
    }

    /**
     * Registered in a field initializer so registration happens during construction, before the
     * activity is started, as registerForActivityResult requires.
     */
    val requestPermissionsLauncher = this.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        PermissionResultCallback(this@EditGroupActivity, 2)
    )

    val requestStoragePermissionsLauncher = this.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        StoragePermissionResultCallback(this@EditGroupActivity)
    )

    /**
     * Lets the user choose an avatar image from the device's gallery.
     */
    val pickImageLauncher = this.registerGetContent { uri: Uri? ->
        if (uri != null) {
            Timber.i("Returned uri: $uri")
            // The crop writes its output into this new temp file, kept apart from the picked
            // source uri.
            val file = createTempImageFile()
            when (file) {
                null -> Timber.w("Temp image file was not created. Cannot continue to crop avatar image")
                else -> {
                    val destinationUri: Uri? = Uri.fromFile(file)
                    destinationUri?.let { nonNullDestinationUri -> this@EditGroupActivity.cropImage(uri, nonNullDestinationUri) }
                }
            }
        } else {
            // A dismissed picker returns a null uri, and no crop result will follow, so the pause
            // set in launchGalleryWithPermission is cleared here.
            loadingState.setPaused(false)
        }
    }

    /**
     * Captures image from camera.
     */
    val takePictureLauncher = this.registerTakePicture { result: Boolean ->
        Timber.i("Camera picture taken?: $result")
        // False when the capture did not complete; the else branch then clears the pause set in
        // launchCamera.
        if (result) {
            val localCameraImageUri = cameraImageUri
            localCameraImageUri?.let { nonNullCameraImageUri ->
                val file = createTempImageFile()
                when (file) {
                    null -> Timber.w("Temp image file was not created. Cannot continue to crop avatar image")
                    else -> {
                        val destinationUri = Uri.fromFile(file)
                        destinationUri?.let { nonNullDestinationUri ->
                            this@EditGroupActivity.cropImage(
                                nonNullCameraImageUri,
                                nonNullDestinationUri
                            )
                        }
                    }
                }
            }
        } else {
            loadingState.setPaused(false)
        }
    }

    /**
     * Creates an empty temp image file. Returns null if it could not be created.
     */
    fun createTempImageFile(): File? {
        // Stays null when createImageTempFile throws. The exception is logged and swallowed, so
        // callers only check for null.
        var file: File? = null

        try {
            file = fileService.createImageTempFile()
        } catch (e: Exception) {
            Timber.e("Failed to create temp file: $e")
        }
        return file
    }

    fun launchGalleryWithPermission(activity: EditGroupActivity) {
        val permissionService: PermissionChecker = activity.permissionService
        val hasPermission =
            permissionService.hasImageAndVideoPermissions()
        if (!hasPermission) {
            PermissionDialog.Launcher.show(
                activity,
                newArrayList("GALLERY_STORAGE"),
                GalleryPermissionCallback(activity)
            )
        } else {
            // Pauses the lock screen before the picker opens. The pause is cleared when the crop
            // result comes back.
            activity.loadingState.setPaused(true)
            // The MIME filter limits the picker to image content.
            activity.pickImageLauncher.launch("image/*")
        }
    }

    /**
     * Launches camera to take the picture.
     */
    fun launchCamera() {
        // The pause is set before the temp file is created; if creation fails, neither the camera
        // nor the crop is launched.
        loadingState.setPaused(true)

        val file = createTempImageFile()
        if (file != null) {
            // The camera writes the capture to this uri, which becomes the crop source once
            // takePictureLauncher reports success.
            val uri = viewModel.fileService.getFileUri(file)
            cameraImageUri = uri
            takePictureLauncher.launch(uri)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A crop success
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // Clears the pause set when the camera or gallery was launched. Only a crop success or
            // crop error reaches here.
            loadingState.setPaused(false)
            // UCrop.getOutput reads the cropped image uri from the result intent; a null intent or
            // a missing output skips the upload.
            val uri = data?.let { UCrop.getOutput(it) }
            uri?.let { nonNullUri ->
                Timber.i("Got cropped image uri")
                // createAvatar picks the upload form. A null result uploads the cropped uri as is,
                // and a non-null bitmap is uploaded in its place.
                val bitmap = fileService.createAvatar(nonNullUri)
                when (bitmap) {
                    null -> {
                        Timber.i("Uploading avatar from uri as dimensions are ok")
                        viewModel.uploadGroupAvatar(nonNullUri)
                    }
                    else -> {
                        Timber.i("Uploading avatar from resized bitmap as original was too small")
                        viewModel.uploadGroupAvatar(bitmap)
                    }
                }
            }
        } // A crop error
        else if (resultCode == UCrop.RESULT_ERROR) {
            // This branch tests only the result code, so UCrop.RESULT_ERROR with any request code
            // clears the pause and logs the error if an intent came back.
            loadingState.setPaused(false)
            data?.let { Timber.i("Failed to get cropped image: " + UCrop.getError(it)) }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == UCrop.REQUEST_CROP) {
            // A cancelled crop only clears the pause; nothing is uploaded.
            loadingState.setPaused(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_group)
        groupNameEt = findViewById(R.id.group_name_et)
        done = findViewById(R.id.done)
        avatar = findViewById(R.id.avatar)

        setSupportActionBar(findViewById(R.id.toolbar_inner))

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.group_edit_title)
        }

        groupNameEt.run {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

            hint = getString(R.string.enter_group_name)
            setHintTextColor(ContextCompat.getColor(context, R.color.mainText60))

            setSelection(text.length)
            requestFocus()
        }

        // LiveData delivers only once the activity is at least started, so loadAvatar(null) below
        // runs before the first group arrives. A null group is ignored, and each later group
        // resets the name and rebinds both listeners to the new group object.
        viewModel.groupData.observe(this) { group ->
            group?.let {
                groupNameEt.setText(it.name)

                done.setOnClickListener(OnDoneClickListener(this@EditGroupActivity, it))
                // Loads in avatar
                avatar.loadAvatar(it)
                avatar.setOnClickListener(
                    OnAvatarClickListener(
                        this@EditGroupActivity,
                        it
                    )
                )
            }
        }
        avatar.loadAvatar(null)


        // Without the EXTRA_GROUP_JID extra, no group is requested here, so the observer above has
        // nothing to bind the done and avatar listeners to.
        intent.extras?.getString("EXTRA_GROUP_JID")?.let {
            viewModel.loadGroup(it)
        }
    }

    override fun onStart() {
        super.onStart()

        // Register for [GroupLeftEvent] so group updates refresh this screen.
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered guard matters because EventBus throws when the same subscriber
            // registers twice, and onStart can run many times per instance.
            EventBus.getDefault()
                .register(this)
        }
    }

    override fun onStop() {
        super.onStop()

        // Unregistering in onStop means events are only handled while the screen is started, and
        // EventBus keeps no reference to a stopped activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault()
                .unregister(this)
        }
    }

    @Suppress("unused")
    @Subscribe
    fun handleGroupUpdated(@Suppress("UNUSED_PARAMETER") e: GroupLeftEvent) {
        // Reuses the launching intent's group id; loadGroup updates groupData, and the observer in
        // onCreate then refreshes the name, avatar and listeners.
        Timber.i("Group has been updated. Refreshing...")
        // Refresh group.
        intent.extras?.getString("EXTRA_GROUP_JID")?.let { viewModel.loadGroup(it) }
    }

}
