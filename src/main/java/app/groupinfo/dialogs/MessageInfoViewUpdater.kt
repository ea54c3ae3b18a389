/*
 * Fills in the message info screen when a message arrives: the input is cast to Message2 and bound
 * to the preview, ID, correlation ID and burn delay labels. When the message has an image
 * attachment and allow_metadata is on, EXIF tags read from the local file decide which of the
 * capture time, location and source device rows show, how many dividers separate them, and whether
 * the metadata section stays visible. A null input changes nothing.
 */
package app.groupinfo.dialogs

import android.view.View
import androidx.exifinterface.media.ExifInterface
import androidx.exifinterface.media.ExifInterface.TAG_DATETIME
import androidx.exifinterface.media.ExifInterface.TAG_MAKE
import androidx.exifinterface.media.ExifInterface.TAG_MODEL
import androidx.exifinterface.media.ExifInterface.TAG_OFFSET_TIME
import app.chat2.ChatHelpers
import java.io.IOException
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.MessageInfoActivity
import fenvotor.com.saltim.R
import ui.burnDelayLabel
import ui.hasAttachment
import ui.ViewHelpers.Companion.hideView
import ui.ViewHelpers.Companion.showView

class MessageInfoViewUpdater(private val activity: MessageInfoActivity) : (Any?) -> Unit {

    override fun invoke(livedata: Any?) {

        if (livedata != null) {
            livedata as Message2

            activity.messagePreview.bind(livedata)

            val messageID = "${activity.resourceService.getString(R.string.message_id)}: ${livedata.packet_id}"
            activity.messageId.text = messageID

            // The metadata section is shown here and hidden again later if the file cannot be read
            // or none of its rows ends up visible.
            if (livedata.hasAttachment() && !livedata.attachment.hasNoImage() && activity.preferences.getBoolean("allow_metadata", false)) {

                showView(activity.imageMetadataLayout)

                val filepath = livedata.attachment.local_path

                // A null, empty or literal "null" path skips reading, which leads to the section
                // being hidden below.
                val exifInterface = if (filepath != null && filepath != "" && filepath != "null") readExif(filepath) else null
                if (exifInterface != null) {

                    activity.viewModel

                    if (!exifInterface.hasAttribute(TAG_DATETIME)) {
                        hideView(activity.mediaCapturedLayout)
                    } else {
                        showView(activity.mediaCapturedLayout)


                        // An offset shorter than four characters is replaced with +00:00 before
                        // dateTime is read; the change stays in memory, since nothing saves the
                        // tags.
                        if (exifInterface.hasAttribute(TAG_OFFSET_TIME))
                            if (exifInterface.getAttribute(TAG_OFFSET_TIME)!!.length < 4) {
                                exifInterface.setAttribute(TAG_OFFSET_TIME, "+00:00")
                            }

                        // dateTime can still be null, which leaves the captured text empty.
                        activity.mediaCapturedData.text = exifInterface.dateTime?.let { ChatHelpers.formatTimestamp(it) }

                    }

                    //If we have a [ExifInterface.TAG_DATETIME], coordinates and both [ExifInterface.TAG_MAKE] and [ExifInterface.TAG_MODEL]
                    if ((exifInterface.hasAttribute(TAG_DATETIME) && exifInterface.getLatLong() != null && exifInterface.hasAttribute(TAG_MAKE) && exifInterface.hasAttribute(TAG_MODEL))) {

                        // All three groups are present, so there are three rows and both dividers
                        // are shown.
                        showView(activity.metadataFirstDivider)
                        showView(activity.metadataSecondDivider)

                        //Or we have any two of a date time, coordinates, and a make together with a model
                    } else if (exifInterface.hasAttribute(TAG_DATETIME) && exifInterface.getLatLong() != null || (exifInterface.hasAttribute(TAG_DATETIME) && (exifInterface.hasAttribute(TAG_MAKE) && exifInterface.hasAttribute(TAG_MODEL))) || ((exifInterface.getLatLong() != null) && (exifInterface.hasAttribute(TAG_MAKE) && exifInterface.hasAttribute(TAG_MODEL)))) {

                        // Exactly two groups are present, for example a date and coordinates
                        // without a make and model, so only the first divider is needed.
                        showView(activity.metadataFirstDivider)
                        hideView(activity.metadataSecondDivider)

                    } else {
                        // With one group or none, no divider is needed.
                        hideView(activity.metadataFirstDivider)
                        hideView(activity.metadataSecondDivider)

                    }

                    //If we have coordinate data


                    if (exifInterface.getLatLong() == null) {
                        hideView(activity.locationLayout)
                    } else {
                        showView(activity.locationLayout)
                        // getLatLong gives latitude then longitude, so the text reads like "51.5,
                        // -0.12".
                        val latLngString: String? = exifInterface.getLatLong()?.let { it[0].toString() + ", " + it[1] }
                        activity.locationData.text = latLngString
                    }

                    if ((exifInterface.hasAttribute(TAG_MAKE) && exifInterface.hasAttribute(TAG_MODEL))) {
                        showView(activity.sourceDeviceLayout)
                        // Make and model are only shown together; one without the other hides the
                        // row.
                        activity.sourceDeviceData.text = exifInterface.getAttribute(TAG_MAKE) + " " + exifInterface.getAttribute(TAG_MODEL)
                    } else {
                        hideView(activity.sourceDeviceLayout)

                    }

                    // The tags were read but none of the three rows became visible, so the section
                    // shown above is hidden again.
                    if (activity.locationLayout.visibility != View.VISIBLE && activity.mediaCapturedLayout.visibility != View.VISIBLE && activity.sourceDeviceLayout.visibility != View.VISIBLE) {
                        hideView(activity.imageMetadataLayout)
                    }

                } else {
                    hideView(activity.imageMetadataLayout)
                }

            } else {
                hideView(activity.imageMetadataLayout)
            }

            // Peer-to-peer messages get no correlation ID row; all others show it after its label.
            if (livedata.isP2PMessage()) {
                hideView(activity.correlationIdTV)
            } else {
                val correlation = "${activity.resourceService.getString(R.string.correlation_id)}: ${livedata.correlation_id}"
                showView(activity.correlationIdTV)
                activity.correlationIdTV.text = correlation
            }

            activity.messageBurnDelay.text = livedata.burnDelayLabel(activity.applicationContext)
        }
    }

    /**
     * Returns null when the file cannot be opened or parsed, so the caller hides the metadata
     * section.
     */
    private fun readExif(filepath: String): ExifInterface? = try {
        ExifInterface(filepath)
    } catch (e: IOException) {
        null
    }
}
