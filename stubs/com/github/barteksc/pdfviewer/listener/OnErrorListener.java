// Stand-in for the PDF viewer library's OnErrorListener (its native PDF renderer cannot load here).
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
