/*
 * Glide target that always puts the loaded drawable into a RoundedImageView and requests the
 * original image size.
 */
package ui

import android.graphics.drawable.Drawable
import com.makeramen.roundedimageview.RoundedImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class DirectRoundedImageTarget(val imageView: RoundedImageView) : CustomTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        resource as Drawable?
        imageView.setImageDrawable(resource)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        // no op
    }
}
