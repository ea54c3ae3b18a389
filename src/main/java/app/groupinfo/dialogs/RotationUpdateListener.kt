package app.groupinfo.dialogs

import android.animation.ValueAnimator
import com.fenvotor.saltim.ui.activities.CaptureActivity

/** Turns the capture screen's flash, direction and mode icons with the animated rotation. */
class RotationUpdateListener(private val activity: CaptureActivity) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val rotation = animation.animatedValue as Float
        activity.cameraFlashState.rotation = rotation
        activity.cameraDirection.rotation = rotation
        activity.cameraSwitchCaptureType.rotation = rotation
    }
}
