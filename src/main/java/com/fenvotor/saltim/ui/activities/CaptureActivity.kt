/*
 * Runs a full-screen camera that takes photos or records video and passes each result to a save
 * task along with the peer id and result flag read from the intent. The flash mode moves in a
 * loop: the stored preference is read by loadFlashState, which maps ON and TORCH to suit the
 * current capture mode, and updateFlashUi then redraws the three flash buttons, applies the mode
 * to the camera and saves it back. A mode change stops the camera, reconfigures the session
 * through setupPhotoMode or setupVideoMode, restarts it and covers the preview until a delayed
 * runnable fires. onResume creates the orientation listener that onPause later disables, so the
 * two must run in lifecycle order.
 */
package com.fenvotor.saltim.ui.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.Flash
import com.otaliastudios.cameraview.Gesture
import com.otaliastudios.cameraview.GestureAction
import com.otaliastudios.cameraview.SessionType
import com.otaliastudios.cameraview.VideoCodec
import com.otaliastudios.cameraview.VideoQuality

import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlin.math.max

import app.groupinfo.dialogs.BaseCaptureActivity
import app.groupinfo.dialogs.CaptureMode
import app.groupinfo.dialogs.CaptureModeSwitchRunnable
import app.groupinfo.dialogs.DelayedEventRunnable
import app.groupinfo.dialogs.RotationUpdateListener
import app.groupinfo.dialogs.VideoCaptureClickListener

import app.attachments.SavePictureTask
import app.files.FileService
import app.conversation.callbacks.SettingsActionClickListener
import app.tasks3.VideoTimerRunnable
import permission.PermissionChecker
import peerhandler.PeerHandlerService
import app.calls.signaling.CallManager2 as PeerConnectionHelper
import android.view.ViewAnimationUtils as CircularReveal
import fenvotor.com.saltim.R
import ui.resolveThemeColor
import events.CallEndEvent
import org.greenrobot.eventbus.Subscribe as EventSubscriber

import org.greenrobot.eventbus.ThreadMode

class CaptureActivity : BaseCaptureActivity(), View.OnClickListener
{
    // Decides which session setup runs and how the stored flash state is mapped; the switch button
    // flips it, and updateCaptureModeSwitch forces it back to PHOTO.
    var captureMode = CaptureMode.PHOTO
    var cameraFacing = Facing.BACK
    // First assigned in onCreate before any view work; updateFlashUi and onSaveInstanceState read
    // it and would throw if it were still unset.
    lateinit var flashMode: Flash
    // While true, the orientation animation is skipped, and onPause restarts the camera and resets
    // the capture button background to white.
    var needsCameraReset = false
    // Comes from the "JID" extra; when it is null, taken pictures and videos are dropped without
    // being saved.
    var peerJid: String? = null
    // True whenever the intent has a "RETURN_RESULT" extra, whatever its value; it is passed
    // unchanged to both save tasks.
    var returnResult = false

    // Read by VideoRecordListener when a recording finishes, so it must be assigned before then or
    // the access throws.
    lateinit var videoFile: File
    var recordingStartTime: Date? = null

    // Replaced with a new instance on every onResume and disabled in onPause.
    lateinit var myOrientationListener: OrientationListener

    // Views
    lateinit var cameraFlashState: ImageButton
    lateinit var cameraFlashOn: Button
    lateinit var cameraFlashOff: Button
    lateinit var cameraFlashAuto: Button
    lateinit var cameraDirection: ImageButton
    lateinit var cameraSwitchCaptureType: ImageButton
    lateinit var captureModeImageView: ImageView
    lateinit var captureButton: Button
    lateinit var captureButtonBg: CardView

    lateinit var textureView: CameraView
    lateinit var videoDuration: TextView
    lateinit var cameraFlashControls: LinearLayout
    lateinit var captureModeCover: FrameLayout
    lateinit var parentLayout: ConstraintLayout

    // Runnables
    lateinit var captureModeSwitchHandler: Handler
    // Created in onCreate and posted one second after every capture mode switch.
    lateinit var captureModeSwitchRunnable: CaptureModeSwitchRunnable
    lateinit var videoHandler: Handler
    lateinit var videoTimerRunnable: VideoTimerRunnable

    @Inject
    lateinit var permissionService: PermissionChecker

    @Inject
    lateinit var peerHandlerService: PeerHandlerService

    @Inject
    lateinit var peerConnectionHelper: PeerConnectionHelper

    @Inject
    lateinit var fileService: FileService

    // The panel's left/top corner is the reveal centre, and the larger side is the radius: a
    // 300x80 panel at (16, 40) reveals from (16, 40) out to radius 300. Whether the panel opens or
    // closes is decided in showFlashControls.
    fun toggleFlashControls()
    {
        val x: Int = cameraFlashControls.left
        val y: Int = cameraFlashControls.top
        val endRadius: Float = max(cameraFlashControls.width, cameraFlashControls.height).toFloat()
        showFlashControls(x, y, endRadius)
    }

    // Builds a 400 ms expanding animator and a 400 ms collapsing animator on every call, then runs
    // only one of them, chosen by the panel's current visibility.
    private fun showFlashControls(x: Int, y: Int, endRadius: Float)
    {
        val revealAnim = CircularReveal.createCircularReveal(
                cameraFlashControls,
                x, y,
                0f,
                endRadius)

        revealAnim.interpolator = AccelerateDecelerateInterpolator()
        revealAnim.duration = 400L

        val hideAnim = CircularReveal.createCircularReveal(
                cameraFlashControls,
                x, y,
                endRadius,
                0f)

        hideAnim.interpolator = AccelerateDecelerateInterpolator()
        hideAnim.duration = 400L

        when (cameraFlashControls.visibility == View.VISIBLE)
        {
            false ->
            {
                // The panel is made visible before the expanding reveal starts, so the animation
                // has something to draw.
                cameraFlashControls.visibility = View.VISIBLE
                revealAnim.start()
            }

            else ->
            {
                hideAnim.addListener(object : Animator.AnimatorListener
                {
                    override fun onAnimationStart(animation: Animator)
                    {

                    }

                    override fun onAnimationEnd(animation: Animator)
                    {
                        // The panel is hidden only after the collapse has finished, so the shrink
                        // stays visible. INVISIBLE keeps its width and height, which
                        // toggleFlashControls reads for the next radius.
                        cameraFlashControls.visibility = View.INVISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator)
                    {

                    }

                    override fun onAnimationRepeat(animation: Animator)
                    {

                    }

                })
                hideAnim.start()
            }
        }
    }

    // Expects captureMode to hold the new mode already. Flash is reloaded because loadFlashState
    // maps it per mode: a stored "ON" becomes "TORCH", and is saved that way, when switching to
    // video.
    fun switchCaptureMode()
    {
        // Reload flash settings.
        flashMode = Flash.valueOf(loadFlashState())
        updateFlashUi()

        cameraSwitchCaptureType.setImageDrawable(resources
                .getDrawable(when (captureMode == CaptureMode.PHOTO)
                {
                    // The icon shows the mode a tap would switch to, not the current one.
                    true -> R.drawable.ic_switch_to_video
                    else -> R.drawable.ic_switch_to_camera
                }, null))

        captureModeImageView.setImageDrawable(resources
                .getDrawable(when (captureMode == CaptureMode.PHOTO)
                {
                    true -> R.drawable._circle
                    else -> R.drawable.ic_video_raw
                }, null))

        // Covers the preview while the camera restarts; the runnable is posted 1000 ms later.
        captureModeCover.visibility = View.VISIBLE
        captureModeSwitchHandler.postDelayed(captureModeSwitchRunnable,
                TimeUnit.SECONDS.toMillis(1))

        // Session type, gestures and listeners are changed between stop and start, so the new
        // session picks them up.
        textureView.stop()

        when (captureMode == CaptureMode.PHOTO)
        {
            true -> setupPhotoMode()
            else -> setupVideoMode()
        }

        textureView.start()
    }

    // Exactly one of the three buttons gets the selected icon and the accent colour; the ON button
    // stands for both ON and TORCH. For example, TORCH in video mode accents ON, shows ic_flash_on
    // and saves "TORCH".
    fun updateFlashUi()
    {
        val uiColorWhite = ContextCompat.getColor(this, android.R.color.white)
        // Takes the accent colour from the theme attribute and falls back to white if the
        // attribute is not set.
        val uiColorAccent = resolveThemeColor(
                R.attr.accentedItemColor,
                android.R.color.white)

        // Flash ON enabled.
        cameraFlashOn.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(
                when (flashMode == Flash.ON || flashMode == Flash.TORCH)
                {
                    true -> R.drawable.ic_flash_on_selected
                    else -> R.drawable.ic_flash_on
                }, null), null, null)
        cameraFlashOn.setTextColor(
                when (flashMode == Flash.ON || flashMode == Flash.TORCH)
                {
                    true -> uiColorAccent
                    else -> uiColorWhite
                })

        // Flash OFF enabled.
        cameraFlashOff.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(
                when (flashMode == Flash.OFF)
                {
                    true -> R.drawable.ic_flash_off_selected
                    else -> R.drawable.ic_flash_off
                }, null), null, null)
        cameraFlashOff.setTextColor(
                when (flashMode == Flash.OFF)
                {
                    true -> uiColorAccent
                    else -> uiColorWhite
                })

        // Flash AUTO enabled.
        cameraFlashAuto.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(
                when (flashMode == Flash.AUTO)
                {
                    true -> R.drawable.ic_flash_auto_selected
                    else -> R.drawable.ic_flash_auto
                }, null), null, null)
        cameraFlashAuto.setTextColor(
                when (flashMode == Flash.AUTO)
                {
                    true -> uiColorAccent
                    else -> uiColorWhite
                })

        cameraFlashState.setImageDrawable(resources.getDrawable(
                when (flashMode)
                {
                    Flash.OFF ->                       R.drawable.ic_flash_off

                    Flash.AUTO ->                      R.drawable.ic_flash_auto

                    else ->                            R.drawable.ic_flash_on
                }, null))

        textureView.setFlash(flashMode)

        // Each string matches its enum constant's name, so Flash.valueOf in loadFlashState can
        // read the saved value back.
        val modeString = when (flashMode)
        {
            Flash.OFF ->           "OFF"

            Flash.ON ->            "ON"

            Flash.AUTO ->          "AUTO"

            Flash.TORCH ->         "TORCH"
        }

        saveFlashState(modeString)
    }

    // Writes to the preferences inherited from BaseCaptureActivity. The value must be a Flash
    // constant name, since readers pass it to Flash.valueOf.
    fun saveFlashState(flashState: String)
    {
        preferences.putString("flash_state", flashState)
    }

    // Turns device tilt into a target rotation for the flash state icon and ignores readings for
    // 350 ms after each one it handles.
    inner class OrientationListener constructor(context: Context) : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL)
    {
        lateinit var resetRunnable: Runnable

        var rotationHandler: Handler = Handler()

        /**
         * Target angle in degrees: 0, -90, 90, or ±180.
         */
        var currentRotation: Float = 0.0f

        override fun onOrientationChanged(orientation: Int)
        {
            // The listener is disabled here and re-enabled by the runnable posted below, so at
            // most one reading is handled per 350 ms window.
            disable()

            when
            {
                // Buckets of 90 degrees around 0, 90, 180 and 270. For example, a reading of 100
                // gives -90 and a reading of 250 gives 90.
                orientation >= 315 || orientation < 45 ->
                {
                    currentRotation = 0.0f
                }

                45 <= orientation && orientation < 135 ->
                {
                    currentRotation = -90.0f
                }

                135 <= orientation && orientation < 225 ->
                {
                    // Keeps the sign of the previous target, so going from -90 leads to -180 and
                    // not to +180. This stops the icon from swinging back through zero.
                    currentRotation = when (currentRotation < 0.0f)
                    {
                        true -> -180.0f
                        else -> 180.0f
                    }
                }

                225 <= orientation && orientation < 316 ->
                {
                    currentRotation = 90.0f
                }
            }

            // Animates from the icon's current rotation to the new target; the activity is handed
            // to RotationUpdateListener, which is called on every frame.
            val animator = ValueAnimator.ofFloat(
                    cameraFlashState.rotation,
                    currentRotation)

            animator.addUpdateListener(RotationUpdateListener(this@CaptureActivity))

            // The animation runs only when the angle actually changes and no camera reset is
            // pending.
            if (cameraFlashState.rotation != currentRotation && !needsCameraReset)
            {
                animator.duration = 300
                animator.interpolator = AccelerateDecelerateInterpolator()
                animator.start()
            }

            // A fresh handler is stored on each reading. onPause clears the handler stored last,
            // which removes the pending enable so the listener stays off.
            rotationHandler = Handler()
            resetRunnable = Runnable { enable() }

            rotationHandler.postDelayed(
                    resetRunnable,
                    350L)
        }
    }

    // Clears existing listeners first, so repeated switches don't stack several picture listeners.
    // JPEG quality is 100, or 50 when "compress_images" is set.
    fun setupPhotoMode()
    {
        textureView.clearCameraListeners()

        textureView.setSessionType(SessionType.PICTURE)
        textureView.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        textureView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER)

        textureView.setJpegQuality(if (!preferences.getBoolean("compress_images", false)) 100 else 50)

        textureView.addCameraListener(object : CameraListener()
        {
            override fun onPictureTaken(data: ByteArray?)
            {
                // If peerJid is null, the picture bytes are discarded.
                peerJid?.let { SavePictureTask(this@CaptureActivity, data, it, returnResult, fileService).execute() }
            }
        })

        // Replaces the activity-wide click listener set on this button in onCreate.
        captureButton.setOnClickListener(SettingsActionClickListener(this@CaptureActivity, 2))
    }

    // Video quality comes from the "video_quality" preference read as an index, so "3" gives
    // MAX_1080P, while the unset default "-1" gives MAX_720P.
    fun setupVideoMode()
    {
        textureView.setSessionType(SessionType.VIDEO)
        textureView.setVideoCodec(VideoCodec.H_264)
        textureView.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        textureView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER)

        when (preferences.getString("video_quality", "-1") == "-1")
        {
            false ->
            {
                val videoQuality = preferences.getString("video_quality", "-1")
                // A stored value that is not a number makes parseInt throw NumberFormatException.
                textureView.setVideoQuality(VIDEO_QUALITY_BY_INDEX[Integer.parseInt(videoQuality)])
            }
            else ->
            {
                textureView.setVideoQuality(VideoQuality.MAX_720P)
            }
        }

        // A new handler and timer runnable are created each time video mode is set up.
        videoHandler = Handler()
        videoTimerRunnable = VideoTimerRunnable(this@CaptureActivity, 1)

        captureButton.setOnClickListener(VideoCaptureClickListener(this@CaptureActivity, 0))

        textureView.clearCameraListeners()
    }

    // Reads the stored flash state; TORCH is only used for video, ON only for photos.
    fun loadFlashState(): String
    {
        // AUTO is used when nothing is stored. A remapped value is saved back, so the preference
        // matches the current mode afterwards.
        var flashState = preferences.getString("flash_state", "AUTO")

        if (captureMode == CaptureMode.PHOTO)
        {
            if (flashState == "TORCH")
            {
                saveFlashState("ON")
                flashState = "ON"
            }
        } else
        {
            if (flashState == "ON")
            {
                saveFlashState("TORCH")
                flashState = "TORCH"
            }
        }

        // getString is typed as nullable, so the assertion throws if it returns null.
        return flashState!!
    }

    // Whether or not a call is active, video mode is forced back to photo; during a call the
    // switch is also disabled and dimmed to 25% opacity.
    fun updateCaptureModeSwitch()
    {
        val inCall = peerHandlerService.isInCall(peerConnectionHelper.currentPeer)

        if (captureMode == CaptureMode.VIDEO)
        {
            captureMode = CaptureMode.PHOTO
            switchCaptureMode()
        }

        cameraSwitchCaptureType.isEnabled = !inCall
        cameraSwitchCaptureType.alpha = when (inCall) {
            true -> 0.25f
            else -> 1.0f
        }
    }

    // Dispatches by view identity. The capture button reaches the empty branch only until a setup
    // method replaces its listener.
    override fun onClick(view: View?) = when (view)
    {
        cameraFlashState ->
        {
            toggleFlashControls()
            // Reapplies and saves the current mode even though it has not changed.
            updateFlashUi()
        }

        cameraFlashOn ->
        {
            // The same ON button sets TORCH in video mode, which matches the mapping in
            // loadFlashState.
            flashMode = when (captureMode)
            {
                CaptureMode.PHOTO ->
                {
                    Flash.ON
                }

                else ->
                {
                    Flash.TORCH
                }
            }

            updateFlashUi()
            toggleFlashControls()
        }

        cameraFlashOff ->
        {
            flashMode = Flash.OFF
            updateFlashUi()
            toggleFlashControls()
        }

        cameraFlashAuto ->
        {
            flashMode = Flash.AUTO
            updateFlashUi()
            toggleFlashControls()
        }

        cameraDirection ->
        {
            cameraFacing = when (cameraFacing == Facing.BACK)
            {
                true ->
                {
                    Facing.FRONT
                }

                else ->
                {
                    Facing.BACK
                }
            }

            // The icon is updated before the camera is told to switch facing.
            cameraDirection.setImageDrawable(when (cameraFacing == Facing.BACK)
            {
                true ->                               resources.getDrawable(R.drawable.ic_camera_rear, null)

                else ->                               resources.getDrawable(R.drawable.ic_camera_front, null)
            })

            textureView.setFacing(cameraFacing)
        }

        cameraSwitchCaptureType ->
        {
            // switchCaptureMode relies on this new value being set first.
            captureMode = when (captureMode == CaptureMode.PHOTO)
            {
                true ->
                {
                    CaptureMode.VIDEO
                }

                else ->
                {
                    CaptureMode.PHOTO
                }
            }

            switchCaptureMode()
        }

        else ->
        {
        }
    }

    // Sets fullscreen, inflates the layout, loads the flash mode, finds the views and wires every
    // button to onClick. The camera session itself is configured later, in onResume.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Fullscreen.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_capture)

        // Init
        flashMode = Flash.valueOf(loadFlashState())

        cameraFlashState = findViewById(R.id.camera_flash_state)
        cameraFlashOn = findViewById(R.id.camera_flash_on)
        cameraFlashOff = findViewById(R.id.camera_flash_off)
        cameraFlashAuto = findViewById(R.id.camera_flash_auto)
        cameraDirection = findViewById(R.id.camera_direction)
        cameraSwitchCaptureType = findViewById(R.id.camera_switch_capture_type)
        videoDuration = findViewById(R.id.video_duration)

        textureView = findViewById(R.id.texture_view)

        cameraFlashControls = findViewById(R.id.camera_flash_controls)
        captureButton = findViewById(R.id.capture_button)
        captureButtonBg = findViewById(R.id.capture_button_bg)

        captureModeCover = findViewById(R.id.capture_mode_cover)
        captureModeImageView = findViewById(R.id.capture_mode)
        parentLayout = findViewById(R.id.parent_layout)

        // The permission callbacks below are empty, so a grant or a denial causes no further
        // action here.
        if (permissionService.hasCameraPermission().not())
        {
            permissionService.requestCameraPermission(this)
        }

        peerJid = intent.getStringExtra("JID")
        returnResult = intent.hasExtra("RETURN_RESULT")

        captureModeSwitchHandler = Handler()
        captureModeSwitchRunnable = CaptureModeSwitchRunnable(this, 0)

        // Listeners
        cameraFlashState.setOnClickListener(this)
        cameraFlashOn.setOnClickListener(this)
        cameraFlashOff.setOnClickListener(this)
        cameraFlashAuto.setOnClickListener(this)
        // Active only until onResume runs setupPhotoMode or setupVideoMode, which replace this
        // listener.
        captureButton.setOnClickListener(this)
        cameraDirection.setOnClickListener(this)
        cameraSwitchCaptureType.setOnClickListener(this)
    }

    override fun onPermissionsGranted()
    {

    }

    override fun onPermissionsDenied()
    {

    }

    override fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {

    }

    override fun onDestroy()
    {
        // The camera is stopped and destroyed before the base class tears down the activity.
        textureView.stop()
        textureView.destroy()
        super.onDestroy()
    }

    @EventSubscriber(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") e: CallEndEvent)
    {
        // On the main thread, because of ThreadMode.MAIN. DelayedEventRunnable runs 1500 ms after
        // a call ends.
        val handler = Handler()
        handler.postDelayed(
                DelayedEventRunnable(this, 0),
                1500L)
    }

    override fun onPause()
    {
        super.onPause()

        // Stops orientation readings and drops the pending re-enable, so no rotation work runs
        // while paused.
        myOrientationListener.disable()
        myOrientationListener.rotationHandler.removeCallbacksAndMessages(null)

        // Runs the reset once and clears the flag, so the next pause skips it.
        if (needsCameraReset)
        {
            needsCameraReset = false

            captureButtonBg.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.white))

            textureView.stop()
            textureView.start()
        }

        textureView.stop()
    }

    // Restores facing so it survives recreation. flashMode is also restored here but is read from
    // preferences again in onResume.
    override fun onRestoreInstanceState(savedInstanceState: Bundle)
    {
        super.onRestoreInstanceState(savedInstanceState)
        cameraFacing = savedInstanceState.getSerializable("CAMERA_DIRECTION") as Facing
        flashMode = savedInstanceState.getSerializable("FLASH") as Flash
    }

    // Recreates the orientation listener, reloads flash, rebuilds the camera session for the
    // current mode and resets the video-only views.
    override fun onResume()
    {
        super.onResume()

        // Setup orientation changes.
        myOrientationListener = OrientationListener(this@CaptureActivity)
        myOrientationListener.enable()

        // Update flash mode from stored prefs.
        flashMode = Flash.valueOf(loadFlashState())

        // Default camera facing direction icon.
        cameraDirection.setImageDrawable(resources.getDrawable(when (cameraFacing == Facing.BACK)
        {
            true ->                                   R.drawable.ic_camera_rear

            else ->                                   R.drawable.ic_camera_front
        }, null))

        // Flash items.
        cameraFlashState.setImageDrawable(resources.getDrawable(when (flashMode)
        {
            Flash.OFF ->                              R.drawable.ic_flash_off

            Flash.AUTO, Flash.TORCH ->                R.drawable.ic_flash_auto

            else ->                                   R.drawable.ic_flash_on
        }, null))

        cameraSwitchCaptureType.setImageDrawable(resources.getDrawable(when (captureMode == CaptureMode.PHOTO)
        {
            true ->                                   R.drawable.ic_switch_to_video

            else ->                                   R.drawable.ic_switch_to_camera
        }, null))

        // The camera is stopped before the session is reconfigured for the current mode, then
        // started again.
        textureView.stop()

        when (captureMode)
        {
            CaptureMode.PHOTO ->                      setupPhotoMode()

            else ->                                   setupVideoMode()
        }

        textureView.start()

        parentLayout.setBackgroundColor(ContextCompat.getColor(this@CaptureActivity, android.R.color.black))
        captureModeCover.setBackgroundColor(ContextCompat.getColor(this@CaptureActivity, android.R.color.black))

        // Video mode items.
        videoDuration.visibility = View.GONE
        cameraFlashState.visibility = View.VISIBLE
        cameraDirection.visibility = View.VISIBLE

        cameraDirection.setImageDrawable(when (cameraFacing == Facing.BACK)
        {
            true ->                                   resources.getDrawable(R.drawable.ic_camera_rear, null)

            else ->                                   resources.getDrawable(R.drawable.ic_camera_front, null)
        })

        // Sets the flash state icon again from flashMode, applies the mode to the camera and saves
        // it.
        updateFlashUi()
        // Runs last because it may force photo mode and restart the camera through
        // switchCaptureMode.
        updateCaptureModeSwitch()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        outState.putSerializable("CAMERA_DIRECTION", cameraFacing)
        outState.putSerializable("FLASH", flashMode)
    }

    companion object
    {
        // The keys are the index values stored in the "video_quality" preference and parsed in
        // setupVideoMode.
        val VIDEO_QUALITY_BY_INDEX = mapOf(
                0 to VideoQuality.MAX_QVGA,
                1 to VideoQuality.MAX_480P,
                2 to VideoQuality.MAX_720P,
                3 to VideoQuality.MAX_1080P,
                4 to VideoQuality.MAX_2160P,
                5 to VideoQuality.HIGHEST
        )
    }
}
