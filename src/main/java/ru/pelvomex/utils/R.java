package ru.pelvomex.utils;

public final class R {
    public static final class string {
        public static final int please_wait_label;

        static {
            please_wait_label = 2131558421;
        }
    }
}
