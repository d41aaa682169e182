/*
 * Supplies month names taken from a string-array resource, replacing the locale's default names in
 * date formatting.
 */
package com.galveno.aflatum.engine;

import android.content.Context;

import java.text.DateFormatSymbols;

public class MyDateFormatSymbols extends DateFormatSymbols {
    private static final long serialVersionUID = 10L;

    private String[] mMonths;

    public MyDateFormatSymbols(Context context, int resId) {
        mMonths = context.getResources().getStringArray(resId);
        // A formatter reads the inherited months, not getMonths.
        setMonths(mMonths);
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getMonths() {
        return mMonths;
    }
}
