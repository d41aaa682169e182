package com.sun.pdfview;

/**
 * Stand-in for the Android PDF library's image class (the library is not served here): only the
 * process-wide flag the app sets; nothing reads it.
 */
public class PDFImage {

    public static boolean sShowImages;

    private PDFImage() {
    }
}
