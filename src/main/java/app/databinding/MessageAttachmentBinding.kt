/*
 * Binds one attachment row. Eleven nullable values come in through setters: item, label, icon,
 * colours, sizes, click listener and visibility flags. They drive an icon, two text views, a reply
 * preview image, an action button and the root background. Each setter stores its value, ORs its
 * own bit into mDirtyFlags and requests a rebind. executeBindings then applies only the parts
 * whose masks match, and the 0x800 from invalidateAll matches all of them. Nothing is registered
 * for observation, so changes arrive only through the setters or setVariable.
 */
package app.databinding

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.ImageViewBindingAdapter
import androidx.databinding.adapters.TextViewBindingAdapter
import androidx.databinding.adapters.ViewBindingAdapter
import com.makeramen.roundedimageview.RoundedImageView
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Message2
import app.lifecycle.GlideProvider
import app.di.pxToSp
import ui.ViewHelpers.Companion.setViewVisible

class MessageAttachmentBinding : ContactItemBinding {

    /**
     * Starts with all bits set until the constructor's invalidateAll leaves only 0x800.
     */
    @JvmField
    var mDirtyFlags = -1L

    /**
     * The root ConstraintLayout from slot 0; it receives the background drawable.
     */
    @JvmField
    val mboundView0: ConstraintLayout
    /**
     * Aliases: mboundView1 is iconView, mboundView2 is titleView, mboundView3 is subtitleView,
     * mboundView4 is avatarView and mboundView6 is actionButton.
     */
    private val mboundView1: ImageView get() = iconView
    private val mboundView2: TextView get() = titleView
    private val mboundView3: TextView get() = subtitleView
    private val mboundView4: RoundedImageView get() = avatarView
    private val mboundView6: ImageButton get() = actionButton

    /**
     * Bits: visible 0x1, highlighted 0x2, background 0x4, click listener 0x8, color 0x10, label
     * 0x20, item 0x40, enabled 0x80, icon 0x100, ratio 0x200, count 0x400. Each setter ORs only
     * its own bit.
     */
    override fun setHighlighted(highlighted: Boolean?) {
        this.mHighlighted = highlighted
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x2L
        }
        notifyPropertyChanged(10)
        requestRebind()
    }

    override fun setVisible(visible: Boolean?) {
        this.mVisible = visible
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x1L
        }
        notifyPropertyChanged(9)
        requestRebind()
    }

    override fun setItem(item: Message2?) {
        this.mItem = item
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x40L
        }
        notifyPropertyChanged(12)
        requestRebind()
    }

    override fun setClickListener(clickListener: View.OnClickListener?) {
        this.mClickListener = clickListener
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x8L
        }
        notifyPropertyChanged(14)
        requestRebind()
    }

    override fun setIcon(icon: Drawable?) {
        this.mIcon = icon
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x100L
        }
        notifyPropertyChanged(3)
        requestRebind()
    }

    override fun setEnabled(enabled: Boolean?) {
        this.mEnabled = enabled
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x80L
        }
        notifyPropertyChanged(16)
        requestRebind()
    }

    override fun setColor(color: Int?) {
        this.mColor = color
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x10L
        }
        notifyPropertyChanged(2)
        requestRebind()
    }

    override fun setLabel(label: String?) {
        this.mLabel = label
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x20L
        }
        notifyPropertyChanged(1)
        requestRebind()
    }

    override fun setBackground(background: Drawable?) {
        this.mBackground = background
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x4L
        }
        notifyPropertyChanged(4)
        requestRebind()
    }

    override fun setCount(count: Int?) {
        this.mCount = count
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x400L
        }
        notifyPropertyChanged(18)
        requestRebind()
    }

    override fun setRatio(ratio: Float?) {
        this.mRatio = ratio
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x200L
        }
        notifyPropertyChanged(6)
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            return if (mDirtyFlags != 0L) true else false
        }
    }

    public override fun executeBindings() {
        var dirtyFlags: Long
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0
        }

        val visible = this.mVisible
        val highlighted = this.mHighlighted
        val background = this.mBackground
        val onClickListener = this.mClickListener
        val color = this.mColor
        val label = this.mLabel
        val item = this.mItem
        val enabled = this.mEnabled
        val icon = this.mIcon
        val ratio = this.mRatio
        val count = this.mCount

        var BooleanSafeUnboxVisible = false
        // 0x803 fires on visible, highlighted or refresh. The extra bit records the outcome:
        // 0x2000 when visible is true and 0x1000 otherwise. The 0x1000 bit is what lets
        // highlighted be read below.
        if (dirtyFlags and 0x803L != 0L) {
            BooleanSafeUnboxVisible = ViewDataBinding.safeUnbox(visible)
            if (BooleanSafeUnboxVisible) {
                dirtyFlags = dirtyFlags or 0x2000L
            } else {
                dirtyFlags = dirtyFlags or 0x1000L
            }
        }
        // safeUnbox maps a null colour to 0, so an unset colour paints the subtitle with 0.
        val colorSafeUnboxColor = if (dirtyFlags and 0x810L != 0L) ViewDataBinding.safeUnbox(color) else 0

        var attachment: Attachment? = null
        var showReplyPreview = false
        // A null item or attachment leaves showReplyPreview false and attachment null, which hides
        // the preview and skips the image load.
        if (dirtyFlags and 0x840L != 0L) {
            if (item != null) {
                attachment = item.attachment
            }
            if (attachment != null) {
                showReplyPreview = attachment.shouldShowReplyImagePreview()
            }
        }
        val enabledSafeUnbox = if (dirtyFlags and 0x880L != 0L) ViewDataBinding.safeUnbox(enabled) else false
        val ratioSafeUnbox = if (dirtyFlags and 0xa00L != 0L) ViewDataBinding.safeUnbox(ratio) else 0.0f
        val countSafeUnbox = if (dirtyFlags and 0xc00L != 0L) ViewDataBinding.safeUnbox(count) else 0

        // The icon is shown when visible is set, otherwise when highlighted is set
        var iconVisible = if (dirtyFlags and 0x1000L != 0L) ViewDataBinding.safeUnbox(highlighted) else false
        // Trace: visible true gives true. Visible false or null with highlighted true gives true
        // through the 0x1000 read. Both false or null gives false. The else branch runs only when
        // 0x803 is clear, and in that case iconVisible is not applied.
        if (dirtyFlags and 0x803L != 0L) {
            if (BooleanSafeUnboxVisible) {
                iconVisible = true
            }
        } else {
            iconVisible = false
        }

        if (dirtyFlags and 0x900L != 0L) {
            // A null icon clears the icon view's drawable.
            ImageViewBindingAdapter.setImageDrawable(mboundView1, icon)
        }
        if (dirtyFlags and 0x803L != 0L) {
            setViewVisible(mboundView1, iconVisible)
        }
        if (dirtyFlags and 0xa00L != 0L) {
            // The ratio value goes through pxToSp and then to setTextSize(Float), which reads its
            // argument as sp, so title and subtitle get the same size.
            mboundView2.setTextSize(pxToSp(ratioSafeUnbox))
            mboundView3.setTextSize(pxToSp(ratioSafeUnbox))
        }
        if (dirtyFlags and 0xc00L != 0L) {
            // The count value is applied as the title's text colour; a null count gives 0.
            mboundView2.setTextColor(countSafeUnbox)
        }
        if (dirtyFlags and 0x808L != 0L) {
            // The listener is set on the action button, and a null listener removes it.
            mboundView6.setOnClickListener(onClickListener)
        }
        if (dirtyFlags and 0x880L != 0L) {
            // enabled controls the action button's visibility, not its enabled state.
            setViewVisible(mboundView6, enabledSafeUnbox)
        }
        if (dirtyFlags and 0x840L != 0L) {
            // Visibility follows shouldShowReplyImagePreview, while the load below follows
            // hasNoImage; the two checks are made separately.
            setViewVisible(mboundView4, showReplyPreview)
            val imageView = mboundView4
            if (attachment != null && !attachment.hasNoImage()) {
                // PDFs with a local file are loaded from the path, everything else from the thumbnail
                val request = if (attachment.local_path != null && AttachmentUtils.isPDF(attachment.mime)) {
                    GlideProvider.with(imageView.context).load(attachment.local_path)
                } else {
                    GlideProvider.with(imageView.context).load(attachment.thumbnail_data)
                }
                request.into(imageView)
            }
        }
        if (dirtyFlags and 0x804L != 0L) {
            ViewBindingAdapter.setBackground(mboundView0, background)
        }
        if (dirtyFlags and 0x820L != 0L) {
            // The label goes to subtitleView, which also takes the colour value below.
            TextViewBindingAdapter.setText(mboundView3, label)
        }
        if (dirtyFlags and 0x810L != 0L) {
            mboundView3.setTextColor(colorSafeUnboxColor)
        }
    }

    /**
     * mapBindings fills a 6-slot array. Slot 0 is the root layout, and slots 1 to 5 go to the
     * superclass in the order its constructor takes them.
     */
    private constructor(root: View, component: DataBindingComponent?, bindings: Array<Any?>
    ) : super(component, root, bindings[2] as ImageView, bindings[3] as TextView,
            bindings[5] as ImageButton, bindings[4] as RoundedImageView, bindings[1] as TextView) {

        mboundView1.setTag(null)
        mboundView2.setTag(null)
        mboundView6.setTag(null)
        mboundView4.setTag(null)
        mboundView0 = bindings[0] as ConstraintLayout
        mboundView0.setTag(null)
        mboundView3.setTag(null)
        setRootTag(root)

        // Requests the first full pass last, after every tag has been cleared.
        invalidateAll()
    }

    constructor(root: View, component: DataBindingComponent?)
            : this(root, component, ViewDataBinding.mapBindings(component, root, 6, null, null))

    override fun invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x800L
        }
        requestRebind()
    }

    /**
     * Each known id calls its setter and returns true; an unknown id returns false and changes
     * nothing.
     */
    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        when (variableId) {
            16 -> setEnabled(variable as Boolean?)
            9 -> setVisible(variable as Boolean?)
            4 -> setBackground(variable as Drawable?)
            14 -> setClickListener(variable as View.OnClickListener?)
            18 -> setCount(variable as Int?)
            1 -> setLabel(variable as String?)
            12 -> setItem(variable as Message2?)
            10 -> setHighlighted(variable as Boolean?)
            3 -> setIcon(variable as Drawable?)
            6 -> setRatio(variable as Float?)
            2 -> setColor(variable as Int?)
            else -> return false
        }
        return true
    }

    /**
     * Always returns false, because nothing is registered for observation and so no field change
     * can mark a bit.
     */
    public override fun onFieldChange(localFieldId: Int, `object`: Any, fieldId: Int): Boolean {
        return false
    }
}
