/*
 * Persists app state in Android SharedPreferences through static save/load pairs, each of which
 * opens a preferences file by name on every call. Most account and settings values live in the
 * shared "appData" file. Change timestamps, the paid flag and the dialog flag live in a per-user
 * file named "appData_" plus the id from loadUserId, so saveUserId must run before those methods
 * read or write the intended user's data. Case types, event types and the service list are stored
 * as raw JSON strings in their own files, and each case's image list is stored in the "tabs" file
 * as one pipe-joined string.
 */
package com.galveno.aflatum.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataStore {
    // = extras =
    public static final String EXTRAS_TOKEN = "auth_token";
    public static final String EXTRAS_USER_ID = "auth_user_id";
    /**
     * Read with a default of true by loadLocked, so the locked state holds until saveLocked(false)
     * is called.
     */
    private static final String EXTRAS_IS_LOCKED = "auth_is_locked";
    public static final String EXTRAS_USER_NAME = "auth_user_name";
    public static final String EXTRAS_USER_SURNAME = "auth_user_surname";
    public static final String EXTRAS_USER_PATRONYMIC = "auth_user_patronymic";
    public static final String EXTRAS_USER_EMAIL = "auth_user_email";
    public static final String EXTRAS_USER_AVATAR = "auth_user_avatar";
    public static final String EXTRAS_USER_DRIVE_ALAILABLE = "auth_user_drive_available";
    public static final String EXTRAS_USER_DRIVE_USED = "auth_user_drive_used";
    public static final String EXTRAS_USER_DRIVE_USED_PERC = "auth_user_drive_used_perc";
    public static final String EXTRAS_USER_REMINDER_SMS_FLAG = "auth_user_reminder_sms_flag";
    public static final String EXTRAS_USER_REMINDER_EMAIL_FLAG = "auth_user_reminder_email_flag";
    public static final String EXTRAS_USER_REMINDER_PUSH_FLAG = "auth_user_reminder_push_flag";
    public static final String EXTRAS_USER_TZ_NAME = "auth_user_tz_name";
    public static final String EXTRAS_USER_TZ_OFFSET = "auth_user_tz_offset";
    public static final String EXTRAS_TIME_PURCHASE_INFO = "time_purchase_info";
    private static final String EXTRAS_CASES_TYPE_LAST_UPDATED = "cases_type_last_updated";
    private static final String EXTRAS_TIME_CHECKED_CASES_TYPE_LAST_UPDATED = "time_checked_cases_type_last_updated";
    /**
     * These change-time keys are written to the per-user "appData_<id>" file, not to "appData", so
     * the same key holds a separate value for each user id.
     */
    private static final String EXTRAS_CHANGED_APP_DATE = "changed_app_date";
    private static final String EXTRAS_CHANGED_CASE_LIST = "changed_case_list";
    private static final String EXTRAS_CHANGED_MEMBER_LIST = "changed_member_list";
    private static final String EXTRAS_CHANGED_EVENT_LIST = "changed_event_list";
    private static final String EXTRAS_JSON = "json";
    /**
     * These name whole preferences files rather than keys; each such file holds one JSON string
     * under EXTRAS_JSON.
     */
    private static final String NAME_PREF_CASE_TYPES = "caseTypes";
    private static final String NAME_PREF_EVENT_TYPES = "eventTypes";
    /**
     * These prefixes are joined with a widget id, so widget 42 uses the key "appwidget_month_42".
     */
    private static final String EXTRAS_APPWIDGET_MONTH = "appwidget_month_";
    private static final String EXTRAS_APPWIDGET_DAY = "appwidget_day_";
    private static final String EXTRAS_CHANGED_SERVICE_LIST = "changed_service_list";
    private static final String NAME_PREF_SERVICE_LIST = "serviceList";
    private static final String EXTRAS_PAID_ACCOUNT = "paidAccount";
    /**
     * The key text differs from the constant name; saveDontShowEventsLimitDialog stores the value
     * per user.
     */
    private static final String EXTRAS_DONT_SHOW_EVENTS_LIMIT_DIALOG = "showEventsLimitDialog";

    // = save =

    public static void save(Context context, String key, Object value) {
        // A null value writes nothing. Only a String or an Integer is written; any other type
        // leaves the store unchanged, although an editor is still applied.
        if (value != null) {
            SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            }
            // apply() updates the in-memory map at once and writes to disk in the background, so a
            // load right after this call sees the new value.
            editor.apply();
        }
    }

    /**
     * Returns defaultValue when the key is absent; reading a key stored as an int through this
     * overload makes SharedPreferences throw ClassCastException.
     */
    public static String load(Context context, String key, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    public static int load(Context context, String key, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    // = get/set =

    public static void saveToken(Context context, String token) {
        save(context, EXTRAS_TOKEN, token);
    }

    public static String loadToken(Context context) {
        return load(context, EXTRAS_TOKEN, null);
    }

    public static void saveUserId(Context context, int id) {
        // Stored under "auth_userId", a different key from EXTRAS_USER_ID written by saveUserInfo,
        // so saving a UserInfo does not change what loadUserId returns.
        save(context, "auth_userId", id);
    }

    /**
     * Returns 0 when no id was saved; the per-user methods then use the file "appData_0".
     */
    public static int loadUserId(Context context) {
        return load(context, "auth_userId", 0);
    }

    public static void saveUserEmail(Context context, String email) {
        save(context, "auth_email", email);
    }

    public static String loadUserEmail(Context context) {
        // Uses "auth_email", which is separate from the EXTRAS_USER_EMAIL key read by
        // loadUserInfo.
        return load(context, "auth_email", null);
    }

    // = imagesList =

    public static List<FileInfo> loadImagesList(Context context, int caseId) {
        // Each stored entry has the form id + "." + name, and entries are joined with "|". Any
        // parse error makes the whole method return null rather than a partial list.
        try {
            SharedPreferences pref = context.getSharedPreferences("tabs", Context.MODE_PRIVATE);
            String names = pref.getString("imagesList" + Integer.toString(caseId), null);
            // A missing key and an empty string both give null, never an empty list, so callers
            // must treat null as "no images".
            if (names == null) {
                return null;
            } else if (names.isEmpty()) {
                return null;
            }
            List<FileInfo> infoList = new ArrayList<>();
            List<String> nameList = new ArrayList<>();
            // TextUtils.split takes a regular expression, hence the escaped pipe;
            // "12.photo.jpg|7.scan.png" gives two entries.
            nameList.addAll(Arrays.asList(TextUtils.split(names, "\\|")));
            for (String name : nameList) {
                // Only the first dot splits id from name, so "12.photo.jpg" yields id 12 and name
                // "photo.jpg". An entry without a dot gives index -1, and substring then throws.
                int index = name.indexOf(".");
                FileInfo info = new FileInfo();
                info.id = Integer.parseInt(name.substring(0, index));
                info.name = name.substring(index + 1);
                infoList.add(info);
            }
            return infoList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveImagesList(Context context, int caseId, List<FileInfo> infoList) {
        try {
            SharedPreferences pref = context.getSharedPreferences("tabs", Context.MODE_PRIVATE);
            String key = "imagesList" + Integer.toString(caseId);
            // A null or empty list removes the key, which loadImagesList then reports as null.
            if (infoList != null && infoList.size() > 0) {
                List<String> nameList = new ArrayList<>();
                for (FileInfo info : infoList) {
                    nameList.add(String.valueOf(info.id).concat(".").concat(info.name));
                }
                // commit() writes synchronously on the calling thread, unlike the apply() calls
                // elsewhere in this class.
                pref.edit().putString(key, TextUtils.join("|", nameList)).commit();
            } else pref.edit().remove(key).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads, edits and rewrites the whole list. Only the first entry with a matching id is
     * removed, and nothing is written when no entry matches or no list is stored.
     */
    public static void removeImageOfList(Context context, int caseId, int id) {
        List<FileInfo> infoList = loadImagesList(context, caseId);
        if (infoList != null) {
            for (int i = 0; i < infoList.size(); i++) {
                if (id == (infoList.get(i)).id) {
                    infoList.remove(i);
                    // Removing the last entry passes an empty list, so saveImagesList deletes the
                    // key.
                    DataStore.saveImagesList(context, caseId, infoList);
                    break;
                }
            }
        }
    }

    // = userInfo =

    public static void saveUserInfo(Context context, UserInfo info) {
        // A null info writes nothing.
        if (info != null) {
            SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(EXTRAS_USER_ID, info.id);
            editor.putString(EXTRAS_USER_NAME, info.name);
            editor.putString(EXTRAS_USER_SURNAME, info.surname);
            editor.putString(EXTRAS_USER_PATRONYMIC, info.patronymic);
            editor.putString(EXTRAS_USER_EMAIL, info.email);
            editor.putString(EXTRAS_USER_AVATAR, info.avatarPreview);
            editor.putLong(EXTRAS_USER_DRIVE_ALAILABLE, info.driveAvailable);
            editor.putLong(EXTRAS_USER_DRIVE_USED, info.driveUsed);
            editor.putInt(EXTRAS_USER_DRIVE_USED_PERC, info.driveUsedPerc);
            editor.putBoolean(EXTRAS_USER_REMINDER_SMS_FLAG, info.reminderSmsFlag);
            editor.putBoolean(EXTRAS_USER_REMINDER_EMAIL_FLAG, info.reminderEmailFlag);
            editor.putBoolean(EXTRAS_USER_REMINDER_PUSH_FLAG, info.reminderPushFlag);
            // With a null timezone the tz keys are left as they were, so an earlier timezone
            // survives and loadUserInfo still returns it.
            if (info.timezone != null) {
                editor.putString(EXTRAS_USER_TZ_NAME, info.timezone.name);
                editor.putString(EXTRAS_USER_TZ_OFFSET, info.timezone.offset);
            }
            editor.apply();
        }
    }

    /**
     * Missing keys fall back to 0, false, an empty string, or null for the avatar, so the returned
     * object is never null, even before any save.
     */
    public static UserInfo loadUserInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        UserInfo info = new UserInfo();
        info.id = pref.getInt(EXTRAS_USER_ID, 0);
        info.name = pref.getString(EXTRAS_USER_NAME, "");
        info.surname = pref.getString(EXTRAS_USER_SURNAME, "");
        info.patronymic = pref.getString(EXTRAS_USER_PATRONYMIC, "");
        info.email = pref.getString(EXTRAS_USER_EMAIL, "");
        info.avatarPreview = pref.getString(EXTRAS_USER_AVATAR, null);
        info.driveAvailable = pref.getLong(EXTRAS_USER_DRIVE_ALAILABLE, 0);
        info.driveUsed = pref.getLong(EXTRAS_USER_DRIVE_USED, 0);
        info.driveUsedPerc = pref.getInt(EXTRAS_USER_DRIVE_USED_PERC, 0);
        info.reminderSmsFlag = pref.getBoolean(EXTRAS_USER_REMINDER_SMS_FLAG, false);
        info.reminderEmailFlag = pref.getBoolean(EXTRAS_USER_REMINDER_EMAIL_FLAG, false);
        info.reminderPushFlag = pref.getBoolean(EXTRAS_USER_REMINDER_PUSH_FLAG, false);
        // Only the name key decides whether a timezone object is built; its offset may still be
        // null.
        if (pref.contains(EXTRAS_USER_TZ_NAME)) {
            info.timezone = new UserInfo.TimeZoneInfo();
            info.timezone.name = pref.getString(EXTRAS_USER_TZ_NAME, null);
            info.timezone.offset = pref.getString(EXTRAS_USER_TZ_OFFSET, null);
        }
        return info;
    }

    /**
     * Stores an expiry moment 15 days after now rather than the current time: now plus 15 ×
     * 86,400,000 = 1,296,000,000 ms. Mode 0 equals MODE_PRIVATE.
     */
    public static void saveTimePurchaseInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences("appData", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(EXTRAS_TIME_PURCHASE_INFO, System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * 15);
        editor.apply();
    }

    /**
     * Returns 0 when nothing was saved, which is earlier than any current time in milliseconds.
     */
    public static long loadTimePurchaseInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences("appData", 0);
        return pref.getLong(EXTRAS_TIME_PURCHASE_INFO, 0);
    }

    public static void saveLocked(Context context, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        pref.edit().putBoolean(EXTRAS_IS_LOCKED, value).apply();
    }

    public static boolean loadLocked(Context context) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return pref.getBoolean(EXTRAS_IS_LOCKED, true);
    }

    public static void saveCasesTypeLastUpdated(Context context, long dateTime) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        pref.edit().putLong(EXTRAS_CASES_TYPE_LAST_UPDATED, dateTime).apply();
    }

    public static long loadCasesTypeLastUpdated(Context context) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return pref.getLong(EXTRAS_CASES_TYPE_LAST_UPDATED, 0);
    }

    public static void saveTimeCheckedCasesTypeLastUpdated(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        pref.edit().putLong(EXTRAS_TIME_CHECKED_CASES_TYPE_LAST_UPDATED, time).apply();
    }

    public static long loadTimeCheckedCasesTypeLastUpdated(Context context) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return pref.getLong(EXTRAS_TIME_CHECKED_CASES_TYPE_LAST_UPDATED, 0);
    }

    // = Last Updated informers =

    public static void saveTimeChangedAppDate(Context context, long time) {
        // The file is chosen from the currently saved user id, so after a user switch, reads and
        // writes go to that user's own file.
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        pref.edit().putLong(EXTRAS_CHANGED_APP_DATE, time).apply();
    }

    public static long loadTimeChangedAppDate(Context context) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        return pref.getLong(EXTRAS_CHANGED_APP_DATE, 0);
    }

    public static void saveTimeChangedCaseList(Context context, long time) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        pref.edit().putLong(EXTRAS_CHANGED_CASE_LIST, time).apply();
    }

    public static long loadTimeChangedCaseList(Context context) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        return pref.getLong(EXTRAS_CHANGED_CASE_LIST, 0);
    }

    public static void saveTimeChangedMemberList(Context context, long dateTime) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        pref.edit().putLong(EXTRAS_CHANGED_MEMBER_LIST, dateTime).apply();
    }

    public static long loadTimeChangedMemberList(Context context) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        return pref.getLong(EXTRAS_CHANGED_MEMBER_LIST, 0);
    }

    public static void saveTimeChangedEventList(Context context, long dateTime) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        pref.edit().putLong(EXTRAS_CHANGED_EVENT_LIST, dateTime).apply();
    }

    public static long loadTimeChangedEventList(Context context) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        return pref.getLong(EXTRAS_CHANGED_EVENT_LIST, 0);
    }

    // = case_types =

    public static void saveCaseTypes(Context context, String json) {
        SharedPreferences pref = context.getSharedPreferences(NAME_PREF_CASE_TYPES, Context.MODE_PRIVATE);
        pref.edit().putString(EXTRAS_JSON, json).apply();
    }

    /**
     * Returns null until saveCaseTypes has run; the JSON is stored as given, without parsing.
     */
    public static String loadCaseTypes(Context context) {
        SharedPreferences pref = context.getSharedPreferences(NAME_PREF_CASE_TYPES, Context.MODE_PRIVATE);
        return pref.getString(EXTRAS_JSON, null);
    }

    // = event_types =

    public static void saveEventTypes(Context context, String json) {
        SharedPreferences pref = context.getSharedPreferences(NAME_PREF_EVENT_TYPES, Context.MODE_PRIVATE);
        pref.edit().putString(EXTRAS_JSON, json).apply();
    }

    public static String loadEventTypes(Context context) {
        SharedPreferences pref = context.getSharedPreferences(NAME_PREF_EVENT_TYPES, Context.MODE_PRIVATE);
        return pref.getString(EXTRAS_JSON, null);
    }

    // = AppWidget =

    public static void saveAppWidgetMonth(Context context, int widgetId, int offsetMonth) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        // An offset of 0 removes the key, so loadAppWidgetMonth then returns the caller's
        // defaultValue instead of 0.
        if (offsetMonth == 0) {
            pref.edit().remove(EXTRAS_APPWIDGET_MONTH.concat(String.valueOf(widgetId))).apply();
        } else {
            pref.edit().putInt(EXTRAS_APPWIDGET_MONTH.concat(String.valueOf(widgetId)), offsetMonth).apply();
        }
    }

    public static int loadAppWidgetMonth(Context context, int widgetId, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return pref.getInt(EXTRAS_APPWIDGET_MONTH.concat(String.valueOf(widgetId)), defaultValue);
    }

    public static void saveAppWidgetDay(Context context, int widgetId, long dateTimeInMillis) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        // A time of 0 clears the key in the same way, leaving loadAppWidgetDay to return its
        // defaultValue.
        if (dateTimeInMillis == 0L) {
            pref.edit().remove(EXTRAS_APPWIDGET_DAY.concat(String.valueOf(widgetId))).apply();
        } else {
            pref.edit().putLong(EXTRAS_APPWIDGET_DAY.concat(String.valueOf(widgetId)), dateTimeInMillis).apply();
        }
    }

    public static long loadAppWidgetDay(Context context, int widgetId, long defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return pref.getLong(EXTRAS_APPWIDGET_DAY.concat(String.valueOf(widgetId)), defaultValue);
    }

    // = ServiceList =

    public static void saveTimeChangedServiceList(Context context, long time) {
        // Like the other change times, this goes to the per-user file, while the service list JSON
        // itself goes to the shared "serviceList" file for every user.
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        pref.edit().putLong(EXTRAS_CHANGED_SERVICE_LIST, time).apply();
    }

    public static long loadTimeChangedServiceList(Context context) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        return pref.getLong(EXTRAS_CHANGED_SERVICE_LIST, 0);
    }

    public static void saveServiceList(Context context, String json) {
        SharedPreferences pref = context.getSharedPreferences(NAME_PREF_SERVICE_LIST, Context.MODE_PRIVATE);
        pref.edit().putString(EXTRAS_JSON, json).apply();
    }

    public static String loadServiceList(Context context) {
        SharedPreferences pref = context.getSharedPreferences(NAME_PREF_SERVICE_LIST, Context.MODE_PRIVATE);
        return pref.getString(EXTRAS_JSON, null);
    }

    // = payedAccount =

    public static void savePaidAccount(Context context, boolean value) {
        // The paid flag is kept per user id, so it reads false for a user who has never had it
        // saved.
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, 0);
        pref.edit().putBoolean(EXTRAS_PAID_ACCOUNT, value).apply();
    }

    public static boolean loadPaidAccount(Context context) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, 0);
        return pref.getBoolean(EXTRAS_PAID_ACCOUNT, false);
    }

    public static void saveDontShowEventsLimitDialog(Context context, boolean value) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        pref.edit().putBoolean(EXTRAS_DONT_SHOW_EVENTS_LIMIT_DIALOG, value).apply();
    }

    /**
     * Returns false for a user id with no saved choice.
     */
    public static boolean loadDontShowEventsLimitDialog(Context context) {
        int userId = loadUserId(context);
        SharedPreferences pref = context.getSharedPreferences("appData" + "_" + userId, Context.MODE_PRIVATE);
        return pref.getBoolean(EXTRAS_DONT_SHOW_EVENTS_LIMIT_DIALOG, false);
    }
}
