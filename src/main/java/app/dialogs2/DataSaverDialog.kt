/*
 * Shows a data saver notice that cannot be cancelled. It has a title, a description and an icon
 * held in switchers, and two buttons: one opens the system background-data settings for this app,
 * the other closes the notice. onCreate inflates the layout, binds the views, installs factories
 * and slide animations, and then fills in the content. Both buttons go through the dialog's own
 * onClick, which chooses by view id.
 */
package app.dialogs2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.Button
import android.widget.ImageSwitcher
import android.widget.TextSwitcher
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import fenvotor.com.saltim.R

class DataSaverDialog(val activity: Activity) : Dialog(activity, R.style.InfoDialog), View.OnClickListener {

    /**
     * These are set in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var title: TextSwitcher
    lateinit var description: TextSwitcher
    lateinit var icon: ImageSwitcher
    lateinit var whitelistButton: Button
    lateinit var okButton: Button

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.whitelist_button -> {
                // The package URI points the settings screen at this app. The dialog stays open
                // behind it.
                val intent = Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS)
                val uri = Uri.fromParts("package", activity.packageName, null)
                intent.data = uri
                activity.startActivity(intent)
            }

            R.id.ok_button -> dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_data_saver)

        // Back presses and outside touches are ignored, so only the OK button closes the dialog.
        setCancelable(false)

        // The transparent window background lets the layout draw its own shape. The width fills
        // the screen and the height wraps the content.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)

        title = findViewById(R.id.title)
        description = findViewById(R.id.description)
        icon = findViewById(R.id.icon)

        whitelistButton = findViewById(R.id.whitelist_button)
        okButton = findViewById(R.id.ok_button)

        // Factories must be set before setText and setImageDrawable, since each switcher builds
        // its child views from its factory.
        title.setFactory(DefaultTitleFactory(this))
        description.setFactory(DefaultDescriptionFactory(this))
        icon.setFactory(DefaultIconFactory(this))

        // One animation object is shared by all three switchers, so they move in step: 250 ms in
        // with an overshoot and 150 ms out.
        val slideInFromRightAnim = AnimationUtils.loadAnimation(context, R.anim.fab_slide_in_from_right)
        val slideOutToLeftAnim = AnimationUtils.loadAnimation(context, R.anim.fab_slide_out_to_left)

        slideInFromRightAnim.duration = 250
        slideOutToLeftAnim.duration = 150

        slideInFromRightAnim.interpolator = AnticipateOvershootInterpolator()

        title.inAnimation = slideInFromRightAnim
        description.inAnimation = slideInFromRightAnim
        icon.inAnimation = slideInFromRightAnim

        title.outAnimation = slideOutToLeftAnim
        description.outAnimation = slideOutToLeftAnim
        icon.outAnimation = slideOutToLeftAnim

        whitelistButton.setOnClickListener(this)
        okButton.setOnClickListener(this)

        title.setText("Data Saver")
        // The format string takes the app name twice.
        description.setText(activity.getString(R.string.data_saver_warning,
                activity.getString(R.string.app_name),
                activity.getString(R.string.app_name)))

        val drawable = AppCompatResources.getDrawable(activity, 2131231209)
        // If the drawable cannot be loaded, the icon is left empty.
        if (drawable != null) {
            drawable.setTint(ContextCompat.getColor(activity, R.color.accent))
            icon.setImageDrawable(drawable)
        }

        whitelistButton.text = "Whitelist"
        okButton.text = "Got It!"
    }
}
