// Stand-in for the PDF viewer library's OnPageChangeListener (its native PDF renderer cannot load here).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
