package ui

import android.graphics.drawable.Drawable
import com.makeramen.roundedimageview.RoundedImageView
import g2.c_2

class DirectRoundedImageTarget(val imageView: RoundedImageView) : c_2<Drawable>() {
    /**
     * Always sets the drawable, even if unchanged; null clears the image.
     */
    override fun e(resource: Any?) {
        resource as Drawable?
        imageView.setImageDrawable(resource)
    }

    /**
     * The placeholder is ignored, so the current image stays.
     */
    override fun h(placeholder: Drawable?) {
        // no op
    }
}
