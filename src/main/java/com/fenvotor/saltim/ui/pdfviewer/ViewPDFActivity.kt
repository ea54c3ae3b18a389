/*
 * Shows an encrypted PDF attachment in a PDFView and lets the user share it or open it in another
 * app as a decrypted temporary copy. onCreate reads an attachment id from the intent, loads the
 * attachment through attachmentRepository and calls loadPdf. loadPdf streams the decrypted bytes
 * into the view, starting at the current page and using the password kept in the view model. The
 * page and zoom go into the saved-state bundle and are applied again on recreation. The activity
 * is registered on the default EventBus only while it is resumed.
 */
package com.fenvotor.saltim.ui.pdfviewer

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import base.PdfPageCallback
import base.PermissionActivity
import callbacks.PdfViewCallback
import app.calls.AttachmentRepository
import com.github.barteksc.pdfviewer.PDFView
import com.fenvotor.saltim.db.Attachment
import app.files.FileService
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import tasks.ConversationScreen
import timber.log.Timber
import java.io.File

public open class ViewPDFActivity : PermissionActivity() {
    lateinit var fileService: FileService
    lateinit var attachmentRepository: AttachmentRepository
    lateinit var viewModel: ViewPdfActivityViewModel

    lateinit var pdfView: PDFView

    // Current page
    var page = DEFAULT_PAGE

    // pdf to display
    var attachment: Attachment? = null

    /**
     * A non-null password is stored in the view model so later loads reuse it, and a null one
     * leaves the stored value as it was. The attachment must already be set, or the !! throws.
     */
    fun loadPdf(password: String?, page: Int) {
        password?.let {
            viewModel.password = it
            Timber.i("%s Attempting to load PDF with user-entered password", "[PDF-VIEWER]")
        } ?: run {
            Timber.i("%s Attempting to load PDF without password", "[PDF-VIEWER]")
        }

        //Open the pdf
        val attachment = attachment!!
        // The stream is decrypted with the attachment's key as PDFView reads it. load() starts
        // rendering, and the listeners pass load, error and page-change events back to this
        // activity.
        pdfView.fromStream(
            viewModel.fileService.openEncryptedStream(attachment.local_path, attachment.key)
        ).apply {
            enableSwipe(true)
            enableDoubletap(true)
            defaultPage(page)
            enableAntialiasing(true)
            password(password)
            onLoad(ConversationScreen(this@ViewPDFActivity))
            onError(PdfViewCallback(this@ViewPDFActivity))
            onPageChange(PdfPageCallback(this@ViewPDFActivity, page))
        }.load()
    }

    // Activity lifecycle

    public final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_pdf)

        viewModel = ViewModelProvider(this).get(ViewPdfActivityViewModel::class.java)

        // Pdf view
        pdfView = findViewById(R.id.pdfPreview)

        // Without this extra, onCreate loads nothing and shows no error, so the activity stays
        // open with an empty view.
        if (intent.hasExtra("EXTRA_ATTACHMENT_ID")) {
            val attachmentId: Long = intent.extras!!.getLong("EXTRA_ATTACHMENT_ID")
            attachment = attachmentRepository.loadAttachment(attachmentId)

            Timber.i("[PDF-VIEWER] Attempting to open PDF attachment $attachment")

            attachment?.let{

                // Get path and create file
                if(it.local_path == null) {
                    // A missing local path takes the same exit as a missing attachment. The return
                    // stops loadPdf from being reached with a null path.
                    Timber.e("%s attachment is null or has no local path to access.", "[PDF-VIEWER]")
                    Timber.e("%s Notifying failure and finishing", "[PDF-VIEWER]")
                    Toast.makeText(this, getString(R.string.file_load_failed), Toast.LENGTH_SHORT).show()
                    finish()
                    return
                }

                File(it.local_path!!)

                // Retrieve existing page or page 0
                savedInstanceState?.apply {
                    // On recreation the saved page replaces DEFAULT_PAGE, so a user who was on
                    // page 5 reopens at page 5. On a fresh start the page stays 0.
                    page = getInt("BUNDLE_KEY_PAGE")
                    getFloat("BUNDLE_KEY_ZOOM")
                }

                // Load the PDF
                loadPdf(viewModel.password, page)
            } ?: run{
                // Reached when loadAttachment returns null for the id.
                Timber.e("%s attachment is null or has no local path to access.", "[PDF-VIEWER]")
                Timber.e("%s Notifying failure and finishing", "[PDF-VIEWER]")
                Toast.makeText(this, getString(R.string.file_load_failed), Toast.LENGTH_SHORT).show()
                finish()
            }


        }
    }

    /**
     * The share and view items appear only while allow_exports is true, and it counts as true when
     * unset. Returning true shows the menu in both cases.
     */
    public final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (viewModel.preferenceService.getBoolean("allow_exports", true)) {
            menuInflater.inflate(R.menu.menu_view_image, menu)
        }else {
            super.onCreateOptionsMenu(menu)
        }
        return true
    }

    /**
     * Every item, handled or not, falls through to super, and its result is what is returned.
     */
    public final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.share -> {
                Timber.i("%s User tapped share", "[PDF-VIEWER]")

                // Without storage permission a tap only requests it, and because
                // onPermissionGranted is empty the user has to tap again once it is granted.
                if (viewModel.permissionService.hasStoragePermission()) {
                    // If decryption returns null, nothing is shared and the user gets no message.
                    fileService.decryptAttachmentToTemp(attachment!!, "pdf.pdf")?.let { file ->
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "application/pdf"
                        shareIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(viewModel.deviceService.context, "fenvotor.com.saltim.fileprovider", file)
                        )
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_using)))
                        file.deleteOnExit()
                    }
                } else {
                    viewModel.permissionService.requestStoragePermission(this)
                }
            }
            R.id.view -> {
                Timber.i("%s User tapped view", "[PDF-VIEWER]")

                if (viewModel.permissionService.hasStoragePermission()) {
                    fileService.decryptAttachmentToTemp(attachment!!, "pdf.pdf")?.let { file ->
                        val uri = FileProvider.getUriForFile(viewModel.deviceService.context, "fenvotor.com.saltim.fileprovider", file)

                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_VIEW

                        // FileProvider works out the MIME type from the file extension, so the
                        // name pdf.pdf gives application/pdf.
                        shareIntent.setDataAndType(uri, viewModel.deviceService.context.contentResolver.getType(uri))
                        // This flag lets the chosen app read the content URI, which it could not
                        // open otherwise.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_using)))
                        file.deleteOnExit()
                    }
                } else {
                    viewModel.permissionService.requestStoragePermission(this)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    public final override fun onResume() {
        super.onResume()
        // The check is needed because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    public final override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    public final override fun onSaveInstanceState(@NonNull outState: Bundle) {
        // Saving zoom and page here is what lets onCreate and onRestoreInstanceState bring the
        // view back to the same position.
        outState.putFloat("BUNDLE_KEY_ZOOM", pdfView.getZoom())
        outState.putInt("BUNDLE_KEY_PAGE", pdfView.currentPage)
        super.onSaveInstanceState(outState)
    }

    public final override fun onRestoreInstanceState(@NonNull savedInstanceState: Bundle) {
        // This runs after onCreate has already loaded the document at the saved page, and it
        // applies the saved page and zoom to the view again.
        pdfView.jumpTo(savedInstanceState.getInt("BUNDLE_KEY_PAGE"))
        pdfView.zoomTo(savedInstanceState.getFloat("BUNDLE_KEY_ZOOM"))
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * All three permission callbacks are empty, so a permission result starts nothing.
     */
    final override fun onPermissionGranted() {}

    final override fun onPermissionDenied() {}

    final override fun onPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    companion object {
        /**
         * PDFView numbers pages from zero, so 0 is the first page.
         */
        const val DEFAULT_PAGE = 0
    }
}
