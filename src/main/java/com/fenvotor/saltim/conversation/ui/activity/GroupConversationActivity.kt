package com.fenvotor.saltim.conversation.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import app.chat2.AudioHelper
import com.fenvotor.saltim.SaltIMApplication
import app.files.FileService
import fenvotor.com.saltim.R
import timber.log.Timber
import ui.showToastRes
import java.io.File

class GroupConversationActivity : AbstractConversationActivity() {

    /**
     * Runs once a file send finishes. It removes any leftover recorded audio file and refreshes
     * the scroll for every outcome. It shows a toast only when the file was too large.
     */
    class SendFileResultHandler(private val activity: GroupConversationActivity) :
            (FileService.SendResult?) -> Unit {
        override fun invoke(fileSendResult: FileService.SendResult?) {
            //Try and delete the audioMessageFile if it was created and not used.
            if (AudioHelper.fileName != null) {
                // The file is looked up by name in the app's internal files directory. A missing
                // file is only logged.
                val file = File(SaltIMApplication.getInstance().applicationContext.filesDir, AudioHelper.fileName)
                if (file.exists()) {
                    if (file.delete()) Timber.d("Deleted unused audio message file")
                    else Timber.d("Failed to delete unused ")
                } else {
                    Timber.w("No unused audio file to delete as it doesn't exist")
                }
            }

            when (fileSendResult) {
                // A null result still refreshes the scroll, the same as success and failure.
                null -> {
                    activity.refreshScroll()
                    Timber.i("[SEND-FILE] File sent state is null")
                }
                FileService.SendResult.SUCCESS -> {
                    // File has been sent successfully.
                    activity.refreshScroll()
                    Timber.i("[SEND-FILE] File sent successfully")
                }
                FileService.SendResult.FAILED -> {
                    // File has failed to send.
                    activity.refreshScroll()
                    Timber.i("[SEND-FILE] File failed to send")
                }
                FileService.SendResult.TOO_LARGE -> {
                    activity.refreshScroll()
                    // File failed to send as it's too large.
                    activity.showToastRes(R.string.file_too_large)
                    Timber.i("[SEND-FILE] File failed to send. File too large")
                }
            }
        }
    }

    /**
     * Reads the activity's default factory on each call, not at construction.
     */
    class ActivityViewModelFactoryProvider(private val activity: ComponentActivity) :
            Function0<ViewModelProvider.Factory> {
        override fun invoke(): ViewModelProvider.Factory {
            return activity.defaultViewModelProviderFactory
        }
    }

    /**
     * Returns the activity's store on each call. Nothing is cached here.
     */
    class ActivityViewModelStoreProvider(private val activity: ComponentActivity) :
            Function0<ViewModelStore> {
        override fun invoke(): ViewModelStore {
            return activity.viewModelStore
        }
    }

    /**
     * Reads the activity's default creation extras on each call.
     */
    class ActivityCreationExtrasProvider(private val activity: ComponentActivity) :
            Function0<CreationExtras> {
        override fun invoke(): CreationExtras {
            return activity.defaultViewModelCreationExtras
        }
    }
}
