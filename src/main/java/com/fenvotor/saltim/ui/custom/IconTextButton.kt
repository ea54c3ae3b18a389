package com.fenvotor.saltim.ui.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A labelled button of the attachment chooser (photo/video, gallery, location, files); callers set
 * its text and click listener.
 */
class IconTextButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
