package net.sf.andpdf.refs;

/**
 * Stand-in for the Android PDF library's cache reference (the library is not served here): only
 * the process-wide flag the app sets; nothing reads it.
 */
public class HardReference {

    public static boolean sKeepCaches;

    private HardReference() {
    }
}
