package com.fenvotor.saltim.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import app.files.FileService
import com.fenvotor.saltim.db.Attachment
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem

/** Plays one video attachment; the player lives as long as the screen's view model. */
class ViewVideoFragmentViewModel(private val fileService: FileService, val player: ExoPlayer) : ViewModel() {

    /** Decrypts the video and starts it at [position] ms, at once when [playWhenReady]. */
    fun play(attachment: Attachment?, playWhenReady: Boolean, position: Long) {
        val file = fileService.decryptAttachmentToTemp(attachment, "video") ?: return
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        player.seekTo(position)
        player.playWhenReady = playWhenReady
        player.prepare()
    }

    override fun onCleared() {
        player.release()
    }
}
