/*
 * Pairs a reminder time in minutes with its display label, and loads the full list from the
 * event_reminders resource array.
 */
package com.galveno.aflatum.engine;

import android.content.Context;
import android.content.res.TypedArray;

import com.galveno.aflatum.R;

import java.util.ArrayList;
import java.util.List;

public class ReminderName {
    public int time;
    public String name;

    public ReminderName(int time, String name) {
        this.time = time;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Each entry of event_reminders must point to a string array whose first item is the minutes
     * as a decimal integer and whose second is the label. Entries without a resource id are
     * skipped. A non-numeric first item makes Integer.valueOf throw NumberFormatException.
     */
    public static List<ReminderName> loadList(Context context) {
        TypedArray remindersArray = context.getResources().obtainTypedArray(R.array.event_reminders);
        List<ReminderName> result = new ArrayList<>(remindersArray.length());

        for (int i = 0; i < remindersArray.length(); i++) {
            int resId = remindersArray.getResourceId(i, 0);

            if (resId > 0) {
                String[] itemArray = context.getResources().getStringArray(resId);
                result.add(new ReminderName(Integer.valueOf(itemArray[0]), itemArray[1]));
            }
        }

        // Releases the TypedArray; this must come after the last read from it.
        remindersArray.recycle();
        return result;
    }
}
