/*
 * Shows four font-size choices, each label drawn at the size it stands for, and saves the tapped
 * one as a scale string. textSizeForScale maps the strings "-1", "0", "1" and "2" to dimension
 * resources converted with pxToSp. The init block uses it to preview each size, and onClick maps
 * the tapped view id back to the same strings. onClick writes pref_text_chat_scale, calls callback
 * and then dismisses. callback must be assigned before any option is tapped, or the lateinit
 * access throws.
 */
package app.dialogs2

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.di.pxToSp
import com.fenvotor.saltim.SaltIMApplication
import app.device.PreferenceService
import fenvotor.com.saltim.R

/**
 * Modal dialog for font size settings.
 */
class FontSizeDialog(activity: Activity,
                     private val preferenceService: PreferenceService): AlertDialog(activity), View.OnClickListener {

    companion object {
      /**
       * Any string other than "-1", "1" or "2" falls to the normal dimension. That covers "0" and
       * unknown values, so "5" yields the normal size. Dimensions come from the application
       * instance's resources, not the dialog's context.
       */
      fun textSizeForScale(scale: String): Float {
        return when (scale) {
          "-1" -> pxToSp(SaltIMApplication.instance.resources.getDimension(R.dimen.conv_text_size_small))

          "1" -> pxToSp(SaltIMApplication.instance.resources.getDimension(R.dimen.conv_text_size_large))

          "2" -> pxToSp(SaltIMApplication.instance.resources.getDimension(R.dimen.conv_text_size_x_large))

          else -> pxToSp(SaltIMApplication.instance.resources.getDimension(R.dimen.conv_text_size_normal))
        }
      }
    }

  interface FontSizeListener {
    fun onFontSizeSelected()
  }

  lateinit var callback: FontSizeListener

    init {
        // Inflate view
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_font_size, null)

        // Bind to layout
        setView(view)

        // Extract labels
        val fontTitles = activity.resources.getStringArray(R.array.chat_font_settings)

        val fontSizeSmall = view.findViewById<TextView>(R.id.font_size_small)
        val fontSizeNormal = view.findViewById<TextView>(R.id.font_size_regular)
        val fontSizeLarge = view.findViewById<TextView>(R.id.font_size_large)
        val fontSizeXLarge = view.findViewById<TextView>(R.id.font_size_x_large)

        // Set labels
        fontSizeSmall.text = fontTitles[0]
        // The TextView textSize setter takes scaled pixels, which is why the pixel dimension is
        // converted with pxToSp.
        fontSizeSmall.textSize = textSizeForScale("-1")
        fontSizeNormal.text = fontTitles[1]
        fontSizeNormal.textSize = textSizeForScale("0")
        fontSizeLarge.text = fontTitles[2]
        fontSizeLarge.textSize = textSizeForScale("1")
        fontSizeXLarge.text = fontTitles[3]
        fontSizeXLarge.textSize = textSizeForScale("2")

        // Listeners
        fontSizeSmall.setOnClickListener(this)
        fontSizeNormal.setOnClickListener(this)
        fontSizeLarge.setOnClickListener(this)
        fontSizeXLarge.setOnClickListener(this)
    }

    override fun onClick(v: View) {
      // An unmatched id falls back to "0", the same normal size that textSizeForScale uses for its
      // default branch.
      val value: String = when (v.id) {
        R.id.font_size_small -> "-1"
        R.id.font_size_regular -> "0"
        R.id.font_size_large -> "1"
        R.id.font_size_x_large -> "2"
        else -> "0"
      }

      // Write value
      preferenceService.putString("pref_text_chat_scale", value)

      // Invoke callback
      callback.onFontSizeSelected()

      // Dismissal comes after the value is written and the callback runs, so the listener sees the
      // new preference while the dialog is still showing.
      dismiss()
    }
}
