/*
 * Describes one event reminder: how many minutes ahead it fires and which channels deliver it
 * (SMS, email, push). It converts to and from the JSON keys r_time, r_sms, r_mail and r_push, with
 * the flags sent as 0 or 1. Its minutes are matched against a ReminderName list to get a label, a
 * list position, or one joined text for several reminders.
 */
package com.galveno.aflatum.engine;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Reminder implements Serializable {
    private static final long serialVersionUID = 1L;

    public int minutes;
    public boolean sms;
    public boolean email;
    public boolean push;

    public Reminder() {}

    public Reminder(Reminder reminder) {
        sms = reminder.sms;
        email = reminder.email;
        push = reminder.push;
        minutes = reminder.minutes;
    }

    /**
     * All three channels are switched on.
     */
    public Reminder(int minutes) {
        sms = true;
        email = true;
        push = true;
        this.minutes = minutes;
    }

    /**
     * Missing keys give 0 minutes and all channels off; a flag is on only for the value 1.
     */
    public Reminder(JSONObject json) {
        minutes = json.optInt("r_time");
        sms     = json.optInt("r_sms")  == 1;
        email   = json.optInt("r_mail") == 1;
        push    = json.optInt("r_push") == 1;
    }

    /**
     * Returns null if any put throws, so callers must handle a null result.
     */
    public JSONObject toJsonObject() {
        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("r_time", minutes);
            json.put("r_sms", sms ? 1 : 0);
            json.put("r_mail", email ? 1 : 0);
            json.put("r_push", push ? 1: 0);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    /**
     * The first entry with the same time wins, and an empty string means no match. For example,
     * minutes 15 against an entry with time 15 gives that entry's name.
     */
    public String getReminderName(List<ReminderName> remindersList) {
        String result = "";

        for (ReminderName reminderName : remindersList) {
            if (reminderName.time == minutes) {
                result = reminderName.name;
                break;
            }
        }

        return result;
    }

    /**
     * Channel suffixes are added even when no name matched; for example, SMS and push on with no
     * match give " | SMS | Push".
     */
    public String toString(List<ReminderName> remindersList) {
        String result = getReminderName(remindersList);

        if (sms)  result = result.concat(" | SMS");
        if (email) result= result.concat(" | Email");
        if (push)  result = result.concat(" | Push");

        return result;
    }

    /**
     * Joins the non-empty names with ", " and lowercases all but the first, so "Hour" and "Day"
     * give "Hour, day". Returns null when fromList is empty or no reminder matches.
     */
    public static String toString(List<Reminder> fromList, List<ReminderName> remindersList) {
        String result = null;

        for (Reminder info : fromList) {
            String value = info.getReminderName(remindersList);

            if (!TextUtils.isEmpty(value)) {
                if (result == null)
                    result = value;
                else
                    result = result.concat(", ").concat(value.toLowerCase(Locale.getDefault()));
            }
        }

        return result;
    }

    /**
     * Returns the index of the first entry whose time equals minutes, or def when none does.
     */
    public int getPositionByTime(List<ReminderName> remindersList, int def) {
        int result = def;
        int i = 0;

        for (ReminderName reminderName : remindersList) {
            if (reminderName.time == minutes) {
                result = i;
                break;
            }
            i++;
        }

        return result;
    }
}
