package ui

import android.graphics.drawable.Drawable
import com.makeramen.roundedimageview.RoundedImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class ThumbnailImageTarget(val imageView: RoundedImageView) : CustomTarget<Drawable>() {
    /**
     * Skips setting the drawable when this instance is already shown, avoiding a redundant redraw.
     */
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        resource as Drawable?
        if (resource != imageView.drawable) {
            imageView.setImageDrawable(resource)
        }
    }

    /**
     * The placeholder is ignored, so the current image stays.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        // no op
    }
}
