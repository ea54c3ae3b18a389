/*
 * Hosts a StyledPlayerView driven by the player that ViewVideoFragmentViewModel holds, so playback
 * state lives with the view model and outlives the view. newInstance packs the message id, the
 * autoplay flag and the start position into the arguments. onViewCreated loads that message from
 * the database and passes its attachment to the view model to play, and onPause pauses the player.
 * openGallery loads the message again and hands its attachment to FileService.
 */
package app.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import app.files.FileService
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.ui.viewmodel.ViewVideoFragmentViewModel
import com.google.android.exoplayer2.ui.StyledPlayerView

/**
 * Plays the video attachment of one message (msgIds), from a position, at once when asked to.
 */
class ConversationFragment : ConversationFragmentBase() {
    lateinit var fileService: FileService

    val viewModel: ViewVideoFragmentViewModel by viewModels()

    /**
     * Registered as a field initialiser, before the fragment starts, as activity-result launchers
     * must be. Results go to StoragePermissionCallback.
     */
    val storagePermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), StoragePermissionCallback(this))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        StyledPlayerView(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as StyledPlayerView).player = viewModel.player
        // When no message has this id, message is null and play is given a null attachment.
        val message = DatabaseManager.getMessageDao().load(requireArguments().getLong(ARG_MSG_ID))
        viewModel.play(message?.attachment, requireArguments().getBoolean(ARG_VIEW_WHEN_READY), requireArguments().getLong(ARG_POSITION))
    }

    override fun onPause() {
        super.onPause()
        viewModel.player.pause()
    }

    /** Opens the video in the device's own player (its gallery). */
    fun openGallery() {
        val message = DatabaseManager.getMessageDao().load(requireArguments().getLong(ARG_MSG_ID))
        fileService.openAttachment(requireContext(), message?.attachment)
    }

    companion object {
        private const val ARG_MSG_ID = "msg_id"
        private const val ARG_VIEW_WHEN_READY = "view_when_ready"
        private const val ARG_POSITION = "position"

        /**
         * The values are stored as arguments, which survive the fragment being recreated.
         * onViewCreated and openGallery read them from there rather than from fields.
         */
        fun newInstance(msgIds: Long, viewWhenReady: Boolean, currentPosition: Long) = ConversationFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_MSG_ID, msgIds)
                putBoolean(ARG_VIEW_WHEN_READY, viewWhenReady)
                putLong(ARG_POSITION, currentPosition)
            }
        }
    }
}
