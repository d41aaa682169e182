package com.sun.pdfview;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * Stand-in for the Android PDF library's page (the library is not served here). No page is ever
 * made, since the stand-in PDFFile opens no document; its members fail plainly.
 */
public class PDFPage {

    private PDFPage() {
    }

    public float getWidth() {
        throw new UnsupportedOperationException("PDF rendering is not available in this build");
    }

    public float getHeight() {
        throw new UnsupportedOperationException("PDF rendering is not available in this build");
    }

    public Bitmap getImage(int width, int height, RectF clip, boolean drawBackground, boolean wait) {
        throw new UnsupportedOperationException("PDF rendering is not available in this build");
    }
}
