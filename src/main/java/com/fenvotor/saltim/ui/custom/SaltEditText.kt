/*
 * The text field advertises GIF, PNG and JPEG content to the keyboard. It wraps the base input
 * connection so committed content reaches the listener. The wrapper returns false when no listener
 * is set, so the keyboard learns the content was not taken. On API 25 and above, when the grant
 * flag is set, read permission is requested first, and if that throws, the content is rejected.
 */
package com.fenvotor.saltim.ui.custom

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import app.device.DeviceService
import app.device.PreferenceService
import app.media.CameraSettings
import basewidgets.SaltEditTextBase

/**
 * The app's text input. A keyboard may commit a GIF or image into it; the content uri then goes to
 * the GifListener set with setGotGIF.
 */
class SaltEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = android.R.attr.editTextStyle
) : SaltEditTextBase(context, attrs, defStyleAttr) {

    lateinit var storageManager: CameraSettings
    lateinit var settingsManager: DeviceService
    lateinit var preferenceService: PreferenceService

    /**
     * While this is null, all committed content is refused; passing null to setGotGIF turns the
     * feature off.
     */
    private var gifListener: GifListener? = null

    fun setGotGIF(listener: GifListener?) {
        gifListener = listener
    }

    override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection? {
        // When the base class gives no connection, null is returned and no MIME types are set.
        val inputConnection = super.onCreateInputConnection(editorInfo) ?: return null
        EditorInfoCompat.setContentMimeTypes(editorInfo, arrayOf("image/gif", "image/png", "image/jpeg"))
        return InputConnectionCompat.createWrapper(inputConnection, editorInfo) { contentInfo, flags, _ ->
            val listener = gifListener ?: return@createWrapper false
            // The uri must be readable before the listener gets it. In Kotlin this reads as (flags
            // and GRANT) != 0.
            if (Build.VERSION.SDK_INT >= 25 && flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                try {
                    contentInfo.requestPermission()
                } catch (e: Exception) {
                    return@createWrapper false
                }
            }
            listener.onAttachmentRequested(contentInfo.contentUri)
            // Returning true tells the keyboard the content was consumed.
            true
        }
    }

    interface GifListener {
        fun onAttachmentRequested(imageUri: Uri)
    }
}
