package com.fenvotor.saltim.attachments.service

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import timber.log.Timber
import java.io.File

/**
 * Draws the preview of a PDF attachment: its first page.
 */
class PDFPreviewProvider {

    /**
     * Page one of the (decrypted) PDF in [file], [width] pixels wide on a white background; null
     * when the file is not a readable PDF or has no pages.
     */
    fun renderFirstPage(file: File, width: Int): Bitmap? = try {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (renderer.pageCount == 0) {
                    null
                } else {
                    renderer.openPage(0).use { page ->
                        val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap
                    }
                }
            }
        }
    } catch (e: Exception) {
        Timber.e(e, "Failed to render PDF preview")
        null
    }
}
