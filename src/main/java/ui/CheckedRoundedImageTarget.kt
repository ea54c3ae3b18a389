package ui

import android.graphics.drawable.Drawable
import com.makeramen.roundedimageview.RoundedImageView
import g2.c_2

class CheckedRoundedImageTarget(val imageView: RoundedImageView) : c_2<Drawable>() {
    /**
     * Skips setting the drawable when this instance is already shown, avoiding a redundant redraw.
     */
    override fun e(resource: Any?) {
        resource as Drawable?
        if (resource != imageView.drawable) {
            imageView.setImageDrawable(resource)
        }
    }

    /**
     * The placeholder is ignored, so the current image stays.
     */
    override fun h(placeholder: Drawable?) {
        // no op
    }
}
