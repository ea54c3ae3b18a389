/*
 * Sets one label's text size from a nullable progress value. setProgress stores the value, ORs bit
 * 0x1 and requests a rebind. invalidateAll uses 0x2, and executeBindings applies the size when
 * either bit is set.
 */
package app.databinding

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import app.di.pxToSp

class TextSizeBinding : ValueBindingBase {

    @JvmField
    var mDirtyFlags = -1L

    override fun setProgress(progress: Float?) {
        this.progress = progress
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x1L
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
        var progressFloat = 0.0f

        val dirtyFlags: Long
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0
        }

        val progress = this.progress
        // A null progress unboxes to 0.0. pxToSp converts the value, and setTextSize(Float) then
        // reads the result as sp.
        if (dirtyFlags and 0x3L != 0L) {
            progressFloat = ViewDataBinding.safeUnbox(progress)
        }
        if (dirtyFlags and 0x3L != 0L) {
            valueLabel.setTextSize(pxToSp(progressFloat))
        }
    }

    /**
     * mapBindings fills a 2-slot array: the root ConstraintLayout at 0 and, at 1, the label passed
     * to the superclass.
     */
    private constructor(root: View, bindingComponent: DataBindingComponent?, bindings: Array<Any?>
    ) : super(bindingComponent, root, bindings[1] as TextView) {

        (bindings[0] as ConstraintLayout).setTag(null)
        valueLabel.setTag(null)
        setRootTag(root)

        invalidateAll()
    }

    constructor(root: View, bindingComponent: DataBindingComponent?)
            : this(root, bindingComponent, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, null))

    override fun invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L
        }
        requestRebind()
    }

    /**
     * Only id 6 is accepted, which matches the id that setProgress notifies.
     */
    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        if (6 == variableId) {
            setProgress(variable as Float?)
            return true
        }
        return false
    }

    public override fun onFieldChange(localFieldId: Int, `object`: Any, fieldId: Int): Boolean {
        return false
    }
}
