package callbacks

import android.widget.Toast
import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import fenvotor.com.saltim.R
import timber.log.Timber

/** A PDF that cannot be opened is logged, the user is told, and the viewer closes. */
class PdfViewCallback(private val activity: ViewPDFActivity) : OnErrorListener {
    override fun onError(t: Throwable) {
        Timber.e(t, "%s Could not open the PDF", "[PDF-VIEWER]")
        Toast.makeText(activity, activity.getString(R.string.file_load_failed), Toast.LENGTH_SHORT).show()
        activity.finish()
    }
}
