/*
 * Handles taps on an audio message. If the attachment file is missing, it starts a download.
 * Otherwise it stops playback of a different message, pauses this message if it is playing, or
 * starts it once storage permission is granted. The holder's progressListener must be an
 * AudioPlayer2, and its clickListener must be a MessageListHost.AudioMessageListener whose host
 * activity also implements ResultCallback, or the casts throw.
 */
package conversation.viewholder

import android.app.Activity
import android.view.View
import androidx.media.AudioManagerCompat
import app.attachments.DownloadAttachmentTask
import app.audio.AudioPlayer2
import app.dialogs2.ResultCallback
import app.events.BroadcastEvents
import app.messages.MessageRepository
import app.device.PreferenceService
import messages.MessageListHost
import java.io.File
import org.greenrobot.eventbus.EventBus

open class AttachmentClickListener(
    val holder: AudioMessageViewHolder,
    val preferenceService: PreferenceService,
    val messageRepository: MessageRepository
) : View.OnClickListener {
    override fun onClick(view: View) {
        val instance = holder;

        // A null path or a path whose file no longer exists both lead to a download.
        if (instance.message.attachment.local_path == null || !(File(instance.message.attachment.local_path)).exists()) {

            // Switches the controls to child 1 before the download task starts. No playback
            // happens on this click.
            instance.userControls.displayedChild = 1;
            val task = DownloadAttachmentTask(
                instance.message, instance.fileService, preferenceService, messageRepository);
            (task).execute(*arrayOfNulls<Void>(0));
            return;

        } else {
            val MESSAGE_ID = instance.message.id;

            val player = instance.progressListener as AudioPlayer2;
            // True when the player is busy with a message other than this one. A null id here
            // always counts as different.
            if (!(MESSAGE_ID != null && MESSAGE_ID == player.messageId) && player.isPlaying) {
                // Another message is playing: stop it before starting this one
                val storage = player.storage;
                val mediaPlayer = player.mediaPlayer;
                if (mediaPlayer != null && mediaPlayer.isPlaying) {
                    val focusRequest = player.audioFocusRequest;
                    if (focusRequest != null) {
                        // Releases the audio focus the other message held before pausing it.
                        AudioManagerCompat.abandonAudioFocusRequest(player.audioFocusHandler.systemService.audioManager, focusRequest);
                    }
                    player.mediaPlayer?.pause();
                    player.onComplete.invoke();
                    // Looks up the stopped message by the player's id. An event is posted only if
                    // that row still exists.
                    val stoppedMessage = storage.findByRowId(player.messageId);
                    if (stoppedMessage != null) {
                        EventBus.getDefault().post(BroadcastEvents.MessageSelectedEvent(stoppedMessage));
                    }
                }
                // Playback of this message starts only after the other message's cleanup is done.
                instance.togglePlayback(instance.message);
            } else if (player.isPlaying) {
                player.pause(instance.message);
                instance.updatePlayIcon(true);
            } else {
                val host = (instance.clickListener as MessageListHost.AudioMessageListener).host;
                var hasPermission = false;
                // When permission is missing, this click only requests it. The user must tap again
                // after granting it.
                if (host.permissionChecker.hasStoragePermission()) {
                    hasPermission = true;
                } else {
                    val activity = host.hostActivity as Activity;
                    val checker = host.permissionChecker;
                    if (!checker.hasStoragePermission()) {
                        checker.requestPermissions(activity, arrayListOf("AUDIO_STORAGE"), activity as ResultCallback);
                    }
                }
                if (hasPermission) {
                    instance.togglePlayback(instance.message);
                }
            }

        }

    }
}
