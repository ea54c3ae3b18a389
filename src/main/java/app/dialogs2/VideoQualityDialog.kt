/*
 * Presents four video quality options in an AlertDialog, labelled from the
 * video_quality_settings_names array. When an option is tapped, it stores that option's index as a
 * string under "video_quality" in the default shared preferences, notifies callback and dismisses
 * itself.
 */
package app.dialogs2

import android.app.AlertDialog
import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.fenvotor.saltim.SaltIMApplication
import fenvotor.com.saltim.R

class VideoQualityDialog(context: Context) : AlertDialog(context), View.OnClickListener {

    /**
     * Implemented by the caller. callback must be assigned before any option is tapped, because
     * onClick reads the lateinit field unconditionally.
     */
    interface QualityCallback {
        fun onQualityChosen()
    }

    // Notified after a quality has been chosen.
    lateinit var callback : QualityCallback

    init {
        // Inflate the video quality menu.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_video_quality, null).apply {
            setView(this)
        }

        // Video quality options.
        val qualities = context.resources.getStringArray(R.array.video_quality_settings_names)

        // Text view options for video quality.
        val qvga = view.findViewById<TextView>(R.id.video_quality_qvga)
        val p480 = view.findViewById<TextView>(R.id.video_quality_480p)
        val p720 = view.findViewById<TextView>(R.id.video_quality_720p)
        val p1080 = view.findViewById<TextView>(R.id.video_quality_1080p)

        // Set text of each quality option.
        qvga.text = qualities[0]
        // Labels are taken by position, so the array needs at least four entries ordered qvga,
        // 480p, 720p, 1080p to line up with the indexes stored in onClick; a shorter array makes
        // this indexing throw.
        p480.text = qualities[1]
        p720.text = qualities[2]
        p1080.text = qualities[3]

        // Set views click listeners.
        qvga.setOnClickListener(this)
        p480.setOnClickListener(this)
        p720.setOnClickListener(this)
        p1080.setOnClickListener(this)
    }

    override fun onClick(view: View?) {

        // The stored value is the option's position as text, matching its label index; for
        // example, tapping 1080p stores "3". Any other id, or a null view, stores "2", the 720p
        // position.
        val qualityIndex = when(view?.id) {
            R.id.video_quality_qvga -> "0"
            R.id.video_quality_480p -> "1"
            R.id.video_quality_720p -> "2"
            R.id.video_quality_1080p -> "3"
            else -> "2"
        }

        // Store the chosen quality.
        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                .edit().putString("video_quality", qualityIndex).apply()

        callback.onQualityChosen()

        dismiss()
    }
}
