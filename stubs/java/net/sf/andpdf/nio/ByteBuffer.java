package net.sf.andpdf.nio;

/**
 * Stand-in for the Android PDF library's byte buffer (the library is not served here): it holds
 * nothing, since the stand-in PDFFile reads no document.
 */
public class ByteBuffer {

    private ByteBuffer() {
    }

    public static ByteBuffer NEW(java.nio.ByteBuffer buffer) {
        return new ByteBuffer();
    }
}
