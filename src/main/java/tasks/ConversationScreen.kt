package tasks

import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import timber.log.Timber

/** The PDF viewer's document has loaded: its page count is logged. */
class ConversationScreen(private val activity: ViewPDFActivity) : OnLoadCompleteListener {
    override fun loadComplete(nbPages: Int) {
        Timber.i("%s Loaded %d pages of attachment %s", "[PDF-VIEWER]", nbPages, activity.attachment?.id)
    }
}
