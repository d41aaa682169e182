/*
 * Hands out increasing numbers from one static counter, starting at 1: the first call returns 1,
 * the next 2, and so on.
 */
package com.galveno.aflatum.engine;

public class UniqueUID {
    private static long serialVersionUID = 1;

    public static long get() {
        return serialVersionUID++;
    }
}
