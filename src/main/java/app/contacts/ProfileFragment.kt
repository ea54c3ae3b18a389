/*
 * Builds its view in code: an ImageView that takes all the space left above a caption TextView.
 * onCreate reads the attachment id and the jid from the arguments, and onViewCreated hands the
 * fragment to ShowImageCoroutine to show the image. Screenshot detection starts anew in every
 * onResume, and its job is cancelled in onPause, so it runs only while the fragment is in the
 * foreground.
 */
package app.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import app.chat2.ScreenshotDetectionDelegate
import app.device.PreferenceService
import app.files.FileService
import app.velvator.OutgoingVelvatorHandler
import com.fenvotor.saltim.db.Attachment
import permission.PermissionChecker

/**
 * Shows one image attachment of a conversation with its caption. While it shows, a screenshot
 * is announced to the other user (when screenshots are allowed).
 */
class ProfileFragment : ProfileFragmentBase() {
    lateinit var fileService: FileService
    lateinit var preferenceService: PreferenceService
    lateinit var outgoingVelvatorHandler: OutgoingVelvatorHandler
    lateinit var permissionChecker: PermissionChecker

    var attachment: Attachment? = null
    /**
     * -1 stands for no id. It is also the default onCreate uses when the argument is missing.
     */
    var attachmentId: Long = -1
    /** The conversation the image belongs to, told of screenshots. */
    var otherUserJid: String? = null

    lateinit var imageView: ImageView
    private var screenshotDetection: ScreenshotDetectionDelegate? = null

    /**
     * Registered as a field initialiser, before the fragment starts, as activity-result launchers
     * must be. Results go to GalleryPermissionCallback.
     */
    val galleryPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), GalleryPermissionCallback(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        attachmentId = requireArguments().getLong(ARG_ATTACHMENT_ID, -1)
        otherUserJid = requireArguments().getString(ARG_JID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(inflater.context)
        layout.orientation = LinearLayout.VERTICAL
        imageView = ImageView(inflater.context)
        // A height of 0 with weight 1 makes the image fill whatever the caption leaves, so the
        // caption keeps its natural height at the bottom.
        layout.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val caption = TextView(inflater.context)
        caption.text = requireArguments().getString(ARG_CAPTION)
        layout.addView(caption)
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ShowImageCoroutine(this).showImage()
    }

    override fun onResume() {
        super.onResume()
        // Each resume builds a new delegate that replaces the previous one, whose job onPause has
        // already cancelled.
        screenshotDetection = ScreenshotDetectionDelegate(requireActivity(), ScreenshotListener(this)).also {
            it.startScreenshotDetection(permissionChecker)
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the job is cancelled; the delegate stays in screenshotDetection until the next
        // onResume replaces it. The job may be null, and the safe call then does nothing.
        screenshotDetection?.job?.cancel()
    }

    /** Opens the image in the device's own viewer (its gallery). */
    fun openGallery() {
        // Passes the attachment field as it stands, which is null if nothing has set it yet.
        fileService.openAttachment(requireContext(), attachment)
    }

    companion object {
        private const val ARG_CAPTION = "caption"
        private const val ARG_ATTACHMENT_ID = "attachment_id"
        private const val ARG_JID = "jid"

        fun newInstance(caption: String?, attachmentId: Long, jid: String?) = ProfileFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CAPTION, caption)
                putLong(ARG_ATTACHMENT_ID, attachmentId)
                putString(ARG_JID, jid)
            }
        }
    }
}
