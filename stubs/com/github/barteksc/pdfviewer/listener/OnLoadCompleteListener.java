// Stand-in for the PDF viewer library's OnLoadCompleteListener (its native PDF renderer cannot load here).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
