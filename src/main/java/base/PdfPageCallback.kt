package base

import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import timber.log.Timber

/** Keeps the viewer's current page (saved with the screen) as pages turn; it opened at [startPage]. */
class PdfPageCallback(private val activity: ViewPDFActivity, private val startPage: Int) : OnPageChangeListener {
    override fun onPageChanged(page: Int, pageCount: Int) {
        Timber.d("%s Page %d of %d (opened at page %d)", "[PDF-VIEWER]", page, pageCount, startPage)
        activity.page = page
    }
}
