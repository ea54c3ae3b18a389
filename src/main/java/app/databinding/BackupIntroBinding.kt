/*
 * Shows an ActionViewModel's title and message LiveData, plus an accent colour that depends on the
 * build profile, in a dialog's two text views. Setters and LiveData callbacks only OR bits into
 * mDirtyFlags under the lock and then request a rebind. executeBindings then takes and clears
 * those bits, and it updates only the views they cover. Bit 0x1 is the title, 0x2 the message, 0x4
 * the view model, and 0x8 the full refresh that the constructor requests last.
 */
package app.databinding

import android.util.SparseIntArray
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import androidx.lifecycle.MutableLiveData
import com.fenvotor.saltim.SaltIMApplication
import viewmodel.ActionViewModel
import app.profile.AppConfig
import fenvotor.com.saltim.R

class BackupIntroBinding : DialogBinding {

    companion object {
        /**
         * Puts the image view and OK button ids into slots 3 and 4 of the array that mapBindings
         * fills, which is where the constructor reads them from.
         */
        @JvmField
        val sViewsWithIds = SparseIntArray()

        init {
            sViewsWithIds.put(R.id.backup_intro_image_view, 3)
            sViewsWithIds.put(R.id.backup_intro_ok_button, 4)
        }
    }

    @JvmField
    var mDirtyFlags = -1L
    private val mboundView1: TextView get() = subtitleText
    private val mboundView2: TextView get() = titleText

    /**
     * Bit 0x4 makes the next pass re-read the title, the message and the colour from the new
     * model.
     */
    override fun setViewModel(viewModel: ActionViewModel?) {
        this@BackupIntroBinding.viewModel = viewModel
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x4L
        }
        notifyPropertyChanged(19)
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            return if (mDirtyFlags != 0L) true else false
        }
    }

    public override fun executeBindings() {
        var viewModelTitle: String? = null
        var viewModelColor = 0
        var viewModelMessage: String? = null

        val dirtyFlags: Long
        // Reading and clearing the flags in one locked step means a bit set by another call during
        // this pass is kept for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0
        }

        val viewModel = this@BackupIntroBinding.viewModel
        // 0xd covers title, view model or refresh; 0xe covers the message with the same two; 0xc
        // covers only view model or refresh. A title change (0x1) therefore re-reads only the
        // title, while setViewModel (0x4) re-reads all three.
        if (dirtyFlags and 0xfL != 0L) {
            if (dirtyFlags and 0xdL != 0L) {
                val liveDataTitle = viewModel?.title
                // Observes the LiveData under local id 0, so its changes come back through
                // onFieldChange(0, …). A null model passes null here, which drops that
                // observation.
                updateLiveDataRegistration(0, liveDataTitle)
                viewModelTitle = liveDataTitle?.value
            }
            if (dirtyFlags and 0xeL != 0L) {
                val liveDataMessage = viewModel?.message
                updateLiveDataRegistration(1, liveDataMessage)
                viewModelMessage = liveDataMessage?.value
            }
            // Without a view model the colour stays 0, and that 0 is still applied to the view
            // below.
            if (dirtyFlags and 0xcL != 0L && viewModel != null) {
                // The accent colour depends on the build profile
                val colorRes = if (AppConfig.getProfileName() == "ENVESTNET") R.color.accent_envestnet else if (AppConfig.getProfileName() == "WABASH") R.color.accent_wabash else R.color.accent
                viewModelColor = SaltIMApplication.getInstance().getColor(colorRes)
            }
        }

        if (dirtyFlags and 0xdL != 0L) {
            TextViewBindingAdapter.setText(mboundView1, viewModelTitle)
        }
        if (dirtyFlags and 0xeL != 0L) {
            TextViewBindingAdapter.setText(mboundView2, viewModelMessage)
        }
        if (dirtyFlags and 0xcL != 0L) {
            mboundView2.setTextColor(viewModelColor)
        }
    }

    private constructor(root: View, bindingComponent: DataBindingComponent?, bindings: Array<Any?>
    ) : super(bindingComponent, root, bindings[2] as TextView, bindings[3] as ImageView,
            bindings[4] as Button, bindings[1] as TextView) {

        mboundView1.setTag(null)
        mboundView2.setTag(null)
        (bindings[0] as RelativeLayout).setTag(null)
        setRootTag(root)

        invalidateAll()
    }

    constructor(root: View, bindingComponent: DataBindingComponent?)
            : this(root, bindingComponent, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, sViewsWithIds))

    override fun invalidateAll() {
        synchronized(this) {
            // Assigns instead of ORing, because 0x8 on its own already matches every mask in
            // executeBindings.
            mDirtyFlags = 0x8L
        }
        requestRebind()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        if (19 == variableId) {
            setViewModel(variable as ActionViewModel?)
            return true
        }
        return false
    }

    /**
     * Local ids follow the updateLiveDataRegistration calls: 0 is the title and 1 the message. Any
     * other id returns false and schedules no rebind.
     */
    public override fun onFieldChange(localFieldId: Int, `object`: Any, fieldId: Int): Boolean {
        when (localFieldId) {
            0 -> return onChangeViewModelLiveDataTitle(`object` as MutableLiveData<String>, fieldId)
            1 -> return onChangeViewModelLiveDataMessage(`object` as MutableLiveData<String>, fieldId)
        }
        return false
    }

    private fun onChangeViewModelLiveDataTitle(ViewModelLiveDataTitle: MutableLiveData<String>, fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x1L
            }
            return true
        }
        return false
    }

    private fun onChangeViewModelLiveDataMessage(ViewModelLiveDataMessage: MutableLiveData<String>, fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x2L
            }
            return true
        }
        return false
    }
}
