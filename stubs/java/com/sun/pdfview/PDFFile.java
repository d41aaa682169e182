package com.sun.pdfview;

import net.sf.andpdf.nio.ByteBuffer;

import java.io.IOException;

/**
 * Stand-in for the Android PDF library's document (the library is not served here). It cannot
 * parse a PDF: the constructor always throws an IOException.
 */
public class PDFFile {

    public PDFFile(ByteBuffer buffer) throws IOException {
        throw new IOException("PDF rendering is not available in this build");
    }

    public int getNumPages() {
        throw new UnsupportedOperationException("PDF rendering is not available in this build");
    }

    public PDFPage getPage(int pageNumber, boolean wait) {
        throw new UnsupportedOperationException("PDF rendering is not available in this build");
    }
}
