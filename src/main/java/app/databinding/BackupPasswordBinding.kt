/*
 * Drives a backup password form from a BackupPasswordViewModel. Whether a password is set chooses
 * the title, subtitle and button strings, and whether the first input is shown. Two LiveData
 * strings fill the two inputs, and edits in those inputs are written back through inverse
 * listeners. Flag bits are 0x1 isPasswordSet, 0x2 inputText, 0x4 password, 0x8 the view model and
 * 0x10 a full refresh. executeBindings reads only what the set bits cover, so each input or label
 * changes only when its own LiveData or the model changes.
 */
package app.databinding

import android.util.SparseIntArray
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.InverseBindingListener
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import androidx.lifecycle.MutableLiveData
import com.fenvotor.saltim.SaltIMApplication
import viewmodel.BackupPasswordViewModel
import app.profile.AppConfig
import fenvotor.com.saltim.R

class BackupPasswordBinding : FormBinding {

    companion object {
        /**
         * Gives the image view, which has no binding tag, slot 6 of the mapped array.
         */
        @JvmField
        val sViewsWithIds = SparseIntArray()

        init {
            sViewsWithIds.put(R.id.backup_password_image_view, 6)
        }
    }

    /**
     * Holds all bits set until the constructor's invalidateAll replaces the value with 0x10.
     */
    @JvmField
    var mDirtyFlags = -1L
    /**
     * Aliases: mboundView0 is saveButton, mboundView1 is firstInput, mboundView11 is secondInput,
     * mboundView2 is titleText and mboundView31 is subtitleText.
     */
    private val mboundView0: Button get() = saveButton
    private val mboundView1: EditText get() = firstInput
    private val mboundView11: EditText get() = secondInput
    private val mboundView2: TextView get() = titleText
    private val mboundView31: TextView get() = subtitleText

    /**
     * Bit 0x8 re-reads all three LiveData values and the colour; the text watchers are not
     * attached again.
     */
    override fun setViewModel(viewModel: BackupPasswordViewModel?) {
        this@BackupPasswordBinding.viewModel = viewModel
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x8L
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
        var androidxDatabindingViewDataBindingSafeUnboxViewModelLiveDataIsPasswordSet = false
        var androidViewViewVISIBLEGone = 0
        var viewModelInputText: String? = null
        var viewModelPassword: String? = null
        var AndroidResourcesGetStringMButtonResourceMButtonString: String? = null
        var androidResourcesGetStringMLayoutResourceMLayoutString: String? = null
        var AndroidResourcesGetStringMLayout: String? = null
        var viewModelColor = 0

        var dirtyFlags: Long
        // Taking and clearing the flags together means a bit set in the middle of a pass is kept
        // for the next rebind.
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0
        }

        val viewModel = this@BackupPasswordBinding.viewModel
        // 0x19 covers isPasswordSet, model or refresh; 0x1a covers the input text with the same
        // two; 0x1c covers the password likewise; 0x18 covers only model or refresh. Typing into
        // firstInput sets only 0x2, so only that input's own text is rebound.
        if (dirtyFlags and 0x1fL != 0L) {
            if (dirtyFlags and 0x19L != 0L) {
                val viewModelLiveDataIsPasswordSet = viewModel?.isPasswordSet
                updateLiveDataRegistration(0, viewModelLiveDataIsPasswordSet)
                // safeUnbox turns a null value, or a missing model, into false. The form then
                // shows the enter-password strings, an OK button and a hidden first input.
                androidxDatabindingViewDataBindingSafeUnboxViewModelLiveDataIsPasswordSet = ViewDataBinding.safeUnbox(viewModelLiveDataIsPasswordSet?.value)
                if (dirtyFlags and 0x19L != 0L) {
                    if (androidxDatabindingViewDataBindingSafeUnboxViewModelLiveDataIsPasswordSet) {
                        dirtyFlags = dirtyFlags or 0x40L or 0x100L or 0x400L or 0x1000L
                    } else {
                        dirtyFlags = dirtyFlags or 0x20L or 0x80L or 0x200L or 0x800L
                    }
                }
                // When isPasswordSet is true, subtitleText gets set_backup_password, titleText
                // gets set_backup_password_text, the button gets set_password and firstInput
                // becomes VISIBLE. When it is false, they get the enter_ strings, OK and GONE
                // instead.
                AndroidResourcesGetStringMLayout = mboundView31.resources.getString(
                        if (androidxDatabindingViewDataBindingSafeUnboxViewModelLiveDataIsPasswordSet) R.string.set_backup_password else R.string.enter_backup_password)

                androidViewViewVISIBLEGone = if (androidxDatabindingViewDataBindingSafeUnboxViewModelLiveDataIsPasswordSet) View.VISIBLE else View.GONE

                androidResourcesGetStringMLayoutResourceMLayoutString = mboundView2.resources.getString(
                        if (androidxDatabindingViewDataBindingSafeUnboxViewModelLiveDataIsPasswordSet) R.string.set_backup_password_text else R.string.enter_backup_password_text)

                AndroidResourcesGetStringMButtonResourceMButtonString = mboundView0.resources.getString(
                        if (androidxDatabindingViewDataBindingSafeUnboxViewModelLiveDataIsPasswordSet) R.string.set_password else R.string.OK)

            }
            if (dirtyFlags and 0x1aL != 0L) {
                val viewModelLiveData = viewModel?.inputText
                // Local ids 1 and 2 tie inputText and password to onFieldChange, so changes to
                // them mark bits 0x2 and 0x4.
                updateLiveDataRegistration(1, viewModelLiveData)
                viewModelInputText = viewModelLiveData?.value
            }
            if (dirtyFlags and 0x1cL != 0L) {
                val viewModelLiveData = viewModel?.password
                updateLiveDataRegistration(2, viewModelLiveData)
                viewModelPassword = viewModelLiveData?.value
            }
            // Without a model the colour stays 0, and that 0 is still set on subtitleText.
            if (dirtyFlags and 0x18L != 0L && viewModel != null) {
                // The accent colour depends on the build profile
                val colorRes = if (AppConfig.getProfileName() == "ENVESTNET") R.color.accent_envestnet else if (AppConfig.getProfileName() == "WABASH") R.color.accent_wabash else R.color.accent
                viewModelColor = SaltIMApplication.getInstance().getColor(colorRes)
            }
        }

        if (dirtyFlags and 0x19L != 0L) {
            TextViewBindingAdapter.setText(mboundView0, AndroidResourcesGetStringMButtonResourceMButtonString)
            // The visibility and the three strings change together under 0x19, since all of them
            // come from the one isPasswordSet value.
            mboundView1.visibility = androidViewViewVISIBLEGone
            TextViewBindingAdapter.setText(mboundView2, androidResourcesGetStringMLayoutResourceMLayoutString)
            TextViewBindingAdapter.setText(mboundView31, AndroidResourcesGetStringMLayout)
        }
        if (dirtyFlags and 0x1aL != 0L) {
            // TextViewBindingAdapter.setText leaves the view alone when the text is equal, so text
            // that a listener has just written back into inputText does not start another round.
            TextViewBindingAdapter.setText(mboundView1, viewModelInputText)
        }
        // Watchers are attached only on a full refresh (0x10). They look up viewModel on every
        // change, so swapping the view model needs no new watcher.
        if (dirtyFlags and 0x10L != 0L) {
            TextViewBindingAdapter.setTextWatcher(mboundView1, null, null, null, mboundView1androidTextAttrChanged)
            TextViewBindingAdapter.setTextWatcher(mboundView11, null, null, null, mboundView11androidTextAttrChanged)
        }
        if (dirtyFlags and 0x1cL != 0L) {
            TextViewBindingAdapter.setText(mboundView11, viewModelPassword)
        }
        if (dirtyFlags and 0x18L != 0L) {
            mboundView31.setTextColor(viewModelColor)
        }

    }

    private constructor(root: View, bindingComponent: DataBindingComponent?, bindings: Array<Any?>
    ) : super(bindingComponent, root, bindings[5] as Button, bindings[4] as EditText,
            bindings[3] as EditText, bindings[6] as ImageView, bindings[2] as TextView,
            bindings[1] as TextView) {

        mboundView0.setTag(null)
        mboundView1.setTag(null)
        mboundView11.setTag(null)
        mboundView2.setTag(null)
        mboundView31.setTag(null)
        (bindings[0] as ScrollView).setTag(null)
        setRootTag(root)

        invalidateAll()
    }

    constructor(root: View, bindingComponent: DataBindingComponent?)
            : this(root, bindingComponent,
            ViewDataBinding.mapBindings(bindingComponent, root, 7, null, sViewsWithIds)
    )

    /**
     * Copies firstInput's current text into viewModel.inputText on each change; with no model or
     * no LiveData the edit is dropped. The setValue call comes back through onFieldChange(1, …) as
     * bit 0x2.
     */
    @JvmField
    val mboundView1androidTextAttrChanged = object : InverseBindingListener {
        override fun onChange() {
            val textInput = TextViewBindingAdapter.getTextString(mboundView1)
            val viewModel = this@BackupPasswordBinding.viewModel
            var passwordViewModelInputText: MutableLiveData<String>? = null
            if (viewModel != null) {
                passwordViewModelInputText = viewModel.inputText
                if (passwordViewModelInputText != null) {
                    passwordViewModelInputText.setValue(textInput)
                }
            }
        }
    }

    /**
     * Does the same for secondInput and viewModel.password, whose change comes back as bit 0x4.
     */
    @JvmField
    val mboundView11androidTextAttrChanged = object : InverseBindingListener {
        override fun onChange() {
            val password = TextViewBindingAdapter.getTextString(mboundView11)
            val viewModel = this@BackupPasswordBinding.viewModel
            var passwordViewModelPassword: MutableLiveData<String>? = null
            if (viewModel != null) {
                passwordViewModelPassword = viewModel.password
                if (passwordViewModelPassword != null) {
                    passwordViewModelPassword.setValue(password)
                }
            }
        }
    }

    override fun invalidateAll() {
        synchronized(this) {
            // 0x10 on its own matches every mask, and it is the only bit that attaches the
            // watchers.
            mDirtyFlags = 0x10L
        }
        requestRebind()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        if (19 == variableId) {
            setViewModel(variable as BackupPasswordViewModel?)
            return true
        }
        return false
    }

    /**
     * Local ids 0, 1 and 2 are isPasswordSet, inputText and password; any other id returns false.
     */
    public override fun onFieldChange(localFieldId: Int, `object`: Any, fieldId: Int): Boolean {
        when (localFieldId) {
            0 -> return onChangeViewModelLiveDataIsPasswordSet(`object` as MutableLiveData<Boolean>, fieldId)
            1 -> return onChangeViewModelLiveDataInputText(`object` as MutableLiveData<String>, fieldId)
            2 -> return onChangeViewModelLiveDataPassword(`object` as MutableLiveData<String>, fieldId)
        }
        return false
    }

    private fun onChangeViewModelLiveDataIsPasswordSet(ViewModelLiveDataIsPasswordSet: MutableLiveData<Boolean>, fieldId: Int): Boolean {
        // Only fieldId 0, which is what a LiveData change reports, marks the field dirty.
        // Returning true lets a rebind be scheduled.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x1L
            }
            return true
        }
        return false
    }

    private fun onChangeViewModelLiveDataInputText(ViewModelLiveDataInputText: MutableLiveData<String>, fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x2L
            }
            return true
        }
        return false
    }

    private fun onChangeViewModelLiveDataPassword(ViewModelLiveDataPassword: MutableLiveData<String>, fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x4L
            }
            return true
        }
        return false
    }
}
