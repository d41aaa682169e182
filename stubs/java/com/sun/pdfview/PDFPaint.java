package com.sun.pdfview;

/**
 * Stand-in for the Android PDF library's paint class (the library is not served here): only the
 * process-wide flag the app sets; nothing reads it.
 */
public class PDFPaint {

    public static boolean s_doAntiAlias;

    private PDFPaint() {
    }
}
