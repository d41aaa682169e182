/*
 * Holds one event and converts it between three forms: server JSON, a SQLite row read through a
 * Cursor or written as ContentValues, and this in-memory object. The PARAM_ constants act at once
 * as JSON keys, column names and ContentValues keys, so renaming one changes all three. Dates come
 * from JSON as text in EVENTS_DATE_TIME_FORMAT and are kept as the longs returned by
 * StringUtils.parseDate, and flags are stored as 1/0 integers. The reminder and user lists live in
 * text columns as JSON arrays, written by toContentValues or convertJsonToContentValues and
 * rebuilt by the Cursor constructor, with an empty string or unparsable text read back as a null
 * list.
 */
package com.galveno.aflatum.engine;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galveno.aflatum.database.DataBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvomex.utils.StringUtils;

public class EventInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so an object built with the no-arg or JSON constructor starts flagged;
     * convertJsonToContentValues likewise writes 1.
     */
    public boolean sync = true;//нужно ли отправить на сервер
    public int sync_error;//была ли ошибка при отравки

    /**
     * Local row key, read only by the Cursor constructor and copied by the copy constructor;
     * neither toContentValues nor sqlCreateTable includes it, and the JSON constructor leaves it
     * 0. id is the separate value carried in JSON.
     */
    public long _id;
    public int id;
    public int caseId;
    public int userId;
    public int tabId;
    public String name;
    public String description;
    public String address;
    public double lat;
    public double lng;
    public String caseName;
    public long dateStart;
    public long dateEnd;
    public boolean allDay;
    public long androidEventId;
    public int importance;
    public int eventTypeId;
    public boolean status;
    public boolean deleted;
    public long dateAdd;
    public long dateEdit;
    /**
     * The constructors leave each list null when the source has no array or an empty one;
     * toContentValues treats null and empty the same way.
     */
    public List<Reminder> reminders;
    public List<EventUser> remindUsers;
    public List<EventUser> responsibleUsers;

    public static final String EVENTS_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String PARAM__ID = "_id";
    public static final String PARAM_SYNC = "sync";
    public static final String PARAM_SYNC_ERROR = "sync_error";
    public static final String PARAM_ID = "id";
    public static final String PARAM_CASE_ID = "caseId";
    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_TAB_ID = "tabId";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LNG = "lng";
    public static final String PARAM_CASE_NAME = "caseName";
    public static final String PARAM_DATE_START = "dateStart";
    public static final String PARAM_DATE_END = "dateEnd";
    public static final String PARAM_ALL_DAY = "allDay";
    public static final String PARAM_ANDROID_EVENT_ID = "androidEventId";
    public static final String PARAM_IMPORTANCE = "importance";
    public static final String PARAM_EVENT_TYPE_ID = "eventTypeId";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_DELETED = "deleted";
    public static final String PARAM_DATE_ADD = "dateAdd";
    public static final String PARAM_DATE_EDIT = "dateEdit";
    public static final String PARAM_REMINDERS = "reminders";
    public static final String PARAM_REMIND_USERS = "remindUsers";
    public static final String PARAM_RESPONSIBLE_USERS = "responsibleUsers";


    public EventInfo() {
    }

    /**
     * Copies every field, but the three lists are assigned by reference, so the copy and the
     * original share the same list objects and adding a reminder through one shows up in the
     * other.
     */
    public EventInfo(EventInfo eventInfo) {
        _id = eventInfo._id;
        sync = eventInfo.sync;
        sync_error = eventInfo.sync_error;
        id = eventInfo.id;
        caseId = eventInfo.caseId;
        userId = eventInfo.userId;
        tabId = eventInfo.tabId;
        name = eventInfo.name;
        description = eventInfo.description;
        address = eventInfo.address;
        lat = eventInfo.lat;
        lng = eventInfo.lng;
        caseName = eventInfo.caseName;
        dateStart = eventInfo.dateStart;
        dateEnd = eventInfo.dateEnd;
        allDay = eventInfo.allDay;
        androidEventId = eventInfo.androidEventId;
        importance = eventInfo.importance;
        eventTypeId = eventInfo.eventTypeId;
        status = eventInfo.status;
        deleted = eventInfo.deleted;
        dateAdd = eventInfo.dateAdd;
        dateEdit = eventInfo.dateEdit;
        reminders = eventInfo.reminders;
        remindUsers = eventInfo.remindUsers;
        responsibleUsers = eventInfo.responsibleUsers;
    }

    /**
     * Builds from the cursor's current row, so the caller must have moved it onto a row first.
     * Every column except sync_error is looked up without a check and so must exist in the query's
     * projection; sync_error is optional and stays 0 when its index is -1.
     */
    public EventInfo(Cursor cursor) {
        _id = cursor.getLong(cursor.getColumnIndex(PARAM__ID));
        // Any stored value other than exactly 1 reads as false; the same rule applies to allDay,
        // status and deleted.
        sync = cursor.getInt(cursor.getColumnIndex(PARAM_SYNC)) == 1;
        int sync_error_column = cursor.getColumnIndex(PARAM_SYNC_ERROR);
        if (sync_error_column >= 0) {
            sync_error = cursor.getInt(sync_error_column);
        }
        id = cursor.getInt(cursor.getColumnIndex(PARAM_ID));
        caseId = cursor.getInt(cursor.getColumnIndex(PARAM_CASE_ID));
        userId = cursor.getInt(cursor.getColumnIndex(PARAM_USER_ID));
        tabId = cursor.getInt(cursor.getColumnIndex(PARAM_TAB_ID));
        name = cursor.getString(cursor.getColumnIndex(PARAM_NAME));
        description = cursor.getString(cursor.getColumnIndex(PARAM_DESCRIPTION));
        address = cursor.getString(cursor.getColumnIndex(PARAM_ADDRESS));
        lat = cursor.getDouble(cursor.getColumnIndex(PARAM_LAT));
        lng = cursor.getDouble(cursor.getColumnIndex(PARAM_LNG));
        caseName = cursor.getString(cursor.getColumnIndex(PARAM_CASE_NAME));
        dateStart = cursor.getLong(cursor.getColumnIndex(PARAM_DATE_START));
        dateEnd = cursor.getLong(cursor.getColumnIndex(PARAM_DATE_END));
        allDay = cursor.getInt(cursor.getColumnIndex(PARAM_ALL_DAY)) == 1;
        androidEventId = cursor.getInt(cursor.getColumnIndex(PARAM_ANDROID_EVENT_ID));
        importance = cursor.getInt(cursor.getColumnIndex(PARAM_IMPORTANCE));
        eventTypeId = cursor.getInt(cursor.getColumnIndex(PARAM_EVENT_TYPE_ID));
        status = cursor.getInt(cursor.getColumnIndex(PARAM_STATUS)) == 1;
        deleted = cursor.getInt(cursor.getColumnIndex(PARAM_DELETED)) == 1;
        dateAdd = cursor.getLong(cursor.getColumnIndex(PARAM_DATE_ADD));
        dateEdit = cursor.getLong(cursor.getColumnIndex(PARAM_DATE_EDIT));

        // An empty or null column leaves reminders null. Malformed text makes the JSONArray
        // constructor throw JSONException, which is logged, and reminders stays null. Entries that
        // are not objects are skipped through optJSONObject.
        String remindersString = cursor.getString(cursor.getColumnIndex(PARAM_REMINDERS));
        if (!TextUtils.isEmpty(remindersString)) {
            try {
                JSONArray remindersArr = new JSONArray(remindersString);
                if (remindersArr != null && remindersArr.length() > 0) {
                    reminders = new ArrayList<>();
                    for (int i = 0; i < remindersArr.length(); i++) {
                        JSONObject object = remindersArr.optJSONObject(i);
                        if (object != null) {
                            reminders.add(new Reminder(object));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both user lists are parsed exactly like reminders, with EventUser entries.
        String remindUsersString = cursor.getString(cursor.getColumnIndex(PARAM_REMIND_USERS));
        if (!TextUtils.isEmpty(remindUsersString)) {
            try {
                JSONArray remindUsersArr = new JSONArray(remindUsersString);
                if (remindUsersArr != null && remindUsersArr.length() > 0) {
                    remindUsers = new ArrayList<>();
                    for (int i = 0; i < remindUsersArr.length(); i++) {
                        JSONObject object = remindUsersArr.optJSONObject(i);
                        if (object != null) {
                            remindUsers.add(new EventUser(object));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String responsibleUsersString = cursor.getString(cursor.getColumnIndex(PARAM_RESPONSIBLE_USERS));
        if (!TextUtils.isEmpty(responsibleUsersString)) {
            try {
                JSONArray responsibleUsersArr = new JSONArray(responsibleUsersString);
                if (responsibleUsersArr != null && responsibleUsersArr.length() > 0) {
                    responsibleUsers = new ArrayList<>();
                    for (int i = 0; i < responsibleUsersArr.length(); i++) {
                        JSONObject object = responsibleUsersArr.optJSONObject(i);
                        if (object != null) {
                            responsibleUsers.add(new EventUser(object));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses one event as the server sends it. Missing keys fall back to 0 or "" through the opt
     * getters, lat and lng default to 0, and _id, sync and sync_error are not read, so sync keeps
     * its default true.
     */
    public EventInfo(JSONObject json) {
        id = json.optInt(PARAM_ID);
        caseId = json.optInt(PARAM_CASE_ID);
        userId = json.optInt(PARAM_USER_ID);
        tabId = json.optInt(PARAM_TAB_ID);
        name = json.optString(PARAM_NAME);
        description = json.optString(PARAM_DESCRIPTION);
        address = json.optString(PARAM_ADDRESS);
        lat = json.optDouble(PARAM_LAT, 0);
        lng = json.optDouble(PARAM_LNG, 0);
        caseName = json.optString(PARAM_CASE_NAME);
        // Dates arrive as text and are parsed with EVENTS_DATE_TIME_FORMAT into the long kept in
        // the field and in the column.
        dateStart = StringUtils.parseDate(json.optString(PARAM_DATE_START), EVENTS_DATE_TIME_FORMAT);
        dateEnd = StringUtils.parseDate(json.optString(PARAM_DATE_END), EVENTS_DATE_TIME_FORMAT);
        // Only a value of exactly 1 sets the flag; 0, 2 or a missing key give false.
        allDay = json.optInt(PARAM_ALL_DAY) == 1;
        androidEventId = json.optInt(PARAM_ANDROID_EVENT_ID);
        importance = json.optInt(PARAM_IMPORTANCE);
        eventTypeId = json.optInt(PARAM_EVENT_TYPE_ID);
        status = json.optInt(PARAM_STATUS) == 1;
        deleted = json.optInt(PARAM_DELETED) == 1;
        dateAdd = StringUtils.parseDate(json.optString(PARAM_DATE_ADD), EVENTS_DATE_TIME_FORMAT);
        dateEdit = StringUtils.parseDate(json.optString(PARAM_DATE_EDIT), EVENTS_DATE_TIME_FORMAT);

        // Unlike the Cursor path, the lists are read here as JSON arrays, not strings; a key
        // holding array text as a string makes optJSONArray return null and leaves the list null.
        JSONArray remindersJson = json.optJSONArray(PARAM_REMINDERS);
        if (remindersJson != null && remindersJson.length() > 0) {
            reminders = new ArrayList<>();
            for (int i = 0; i < remindersJson.length(); i++) {
                JSONObject object = remindersJson.optJSONObject(i);
                if (object != null) {
                    reminders.add(new Reminder(object));
                }
            }
        }

        JSONArray remindUsersJson = json.optJSONArray(PARAM_REMIND_USERS);
        if (remindUsersJson != null && remindUsersJson.length() > 0) {
            remindUsers = new ArrayList<>();
            for (int i = 0; i < remindUsersJson.length(); i++) {
                JSONObject object = remindUsersJson.optJSONObject(i);
                if (object != null) {
                    remindUsers.add(new EventUser(object));
                }
            }
        }

        JSONArray responsibleUsersJson = json.optJSONArray(PARAM_RESPONSIBLE_USERS);
        if (responsibleUsersJson != null && responsibleUsersJson.length() > 0) {
            responsibleUsers = new ArrayList<>();
            for (int i = 0; i < responsibleUsersJson.length(); i++) {
                JSONObject object = responsibleUsersJson.optJSONObject(i);
                if (object != null) {
                    responsibleUsers.add(new EventUser(object));
                }
            }
        }
    }


    /**
     * Builds the row values for an insert or update. _id is not put. Booleans become 1/0 to match
     * the Cursor constructor's == 1 test.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(PARAM_SYNC, sync ? 1 : 0);
        cv.put(PARAM_SYNC_ERROR, sync_error);
        cv.put(PARAM_ID, id);
        cv.put(PARAM_CASE_ID, caseId);
        cv.put(PARAM_USER_ID, userId);
        cv.put(PARAM_TAB_ID, tabId);
        cv.put(PARAM_NAME, name);
        cv.put(PARAM_DESCRIPTION, description);
        cv.put(PARAM_ADDRESS, address);
        cv.put(PARAM_LAT, lat);
        cv.put(PARAM_LNG, lng);
        cv.put(PARAM_CASE_NAME, caseName);
        cv.put(PARAM_DATE_START, dateStart);
        cv.put(PARAM_DATE_END, dateEnd);
        cv.put(PARAM_ALL_DAY, allDay ? 1 : 0);
        cv.put(PARAM_ANDROID_EVENT_ID, androidEventId);
        cv.put(PARAM_IMPORTANCE, importance);
        cv.put(PARAM_EVENT_TYPE_ID, eventTypeId);
        cv.put(PARAM_STATUS, status ? 1 : 0);
        cv.put(PARAM_DELETED, deleted ? 1 : 0);
        cv.put(PARAM_DATE_ADD, dateAdd);
        cv.put(PARAM_DATE_EDIT, dateEdit);

        // A null or empty list writes "", which the Cursor constructor reads back as a null list.
        // Otherwise each entry goes through toJsonObject and null results are dropped, so three
        // reminders where one returns null store a two-element array.
        if (reminders != null && reminders.size() > 0) {
            JSONArray remindersArr = new JSONArray();
            for (Reminder item : reminders) {
                JSONObject object = item.toJsonObject();
                if (object != null) {
                    remindersArr.put(object);
                }
            }
            if (remindersArr.length() > 0) {
                cv.put(PARAM_REMINDERS, remindersArr.toString());
            }
        } else cv.put(PARAM_REMINDERS, "");

        // Same encoding as reminders, for the remind users.
        if (remindUsers != null && remindUsers.size() > 0) {
            JSONArray remindUsersArr = new JSONArray();
            for (EventUser item : remindUsers) {
                JSONObject object = item.toJsonObject();
                if (object != null) {
                    remindUsersArr.put(object);
                }
            }
            if (remindUsersArr.length() > 0) {
                cv.put(PARAM_REMIND_USERS, remindUsersArr.toString());
            }
        }else cv.put(PARAM_REMIND_USERS, "");

        // Same encoding again, for the responsible users.
        if (responsibleUsers != null && responsibleUsers.size() > 0) {
            JSONArray responsibleUsersArr = new JSONArray();
            for (EventUser item : responsibleUsers) {
                JSONObject object = item.toJsonObject();
                if (object != null) {
                    responsibleUsersArr.put(object);
                }
            }
            if (responsibleUsersArr.length() > 0) {
                cv.put(PARAM_RESPONSIBLE_USERS, responsibleUsersArr.toString());
            }
        }else cv.put(PARAM_RESPONSIBLE_USERS, "");
        return cv;
    }

    /**
     * Appends the column definitions to a caller-given prefix and closes the statement with ");".
     * The prefix must already open the column list and end where a new column can begin. It must
     * also declare _id itself, because the Cursor constructor reads that column and it is not
     * added here. Types match what toContentValues writes: integer for ids, flags and long dates,
     * real for coordinates, and text for strings and the JSON list columns. A new column has to be
     * added here, in both ContentValues builders and in the Cursor constructor.
     */
    public static String sqlCreateTable(String sql) {
        sql += PARAM_SYNC + " " + "integer" + ", ";
        sql += PARAM_SYNC_ERROR + " " + "integer" + ", ";
        sql += PARAM_ID + " " + "integer" + ", ";
        sql += PARAM_CASE_ID + " " + "integer" + ", ";
        sql += PARAM_USER_ID + " " + "integer" + ", ";
        sql += PARAM_TAB_ID + " " + "integer" + ", ";
        sql += PARAM_NAME + " " + "text" + ", ";
        sql += PARAM_DESCRIPTION + " " + "text" + ", ";
        sql += PARAM_ADDRESS + " " + "text" + ", ";
        sql += PARAM_LAT + " " + "real" + ", ";
        sql += PARAM_LNG + " " + "real" + ", ";
        sql += PARAM_CASE_NAME + " " + "text" + ", ";
        sql += PARAM_DATE_START + " " + "integer" + ", ";
        sql += PARAM_DATE_END + " " + "integer" + ", ";
        sql += PARAM_ALL_DAY + " " + "integer" + ", ";
        sql += PARAM_ANDROID_EVENT_ID + " " + "integer" + ", ";
        sql += PARAM_IMPORTANCE + " " + "integer" + ", ";
        sql += PARAM_EVENT_TYPE_ID + " " + "integer" + ", ";
        sql += PARAM_STATUS + " " + "integer" + ", ";
        sql += PARAM_DELETED + " " + "integer" + ", ";
        sql += PARAM_DATE_ADD + " " + "integer" + ", ";
        sql += PARAM_DATE_EDIT + " " + "integer" + ", ";
        sql += PARAM_REMINDERS + " " + "text" + ", ";
        sql += PARAM_REMIND_USERS + " " + "text" + ", ";
        sql += PARAM_RESPONSIBLE_USERS + " " + "text" + ");";
        return sql;
    }

    /**
     * Goes from server JSON straight to row values without building an EventInfo, using the same
     * keys and defaults as the JSON constructor. It marks the row with sync 1 and sync_error 0,
     * the same values a fresh object would write.
     */
    public static ContentValues convertJsonToContentValues(JSONObject json) {
        ContentValues cv = new ContentValues();
        cv.put(PARAM_SYNC, 1);
        cv.put(PARAM_SYNC_ERROR, 0);
        cv.put(EventInfo.PARAM_ID, json.optInt(EventInfo.PARAM_ID));
        cv.put(EventInfo.PARAM_CASE_ID, json.optInt(EventInfo.PARAM_CASE_ID));
        cv.put(EventInfo.PARAM_USER_ID, json.optInt(EventInfo.PARAM_USER_ID));
        cv.put(EventInfo.PARAM_TAB_ID, json.optInt(EventInfo.PARAM_TAB_ID));
        cv.put(EventInfo.PARAM_NAME, json.optString(EventInfo.PARAM_NAME));
        cv.put(EventInfo.PARAM_DESCRIPTION, json.optString(EventInfo.PARAM_DESCRIPTION));
        cv.put(EventInfo.PARAM_ADDRESS, json.optString(EventInfo.PARAM_ADDRESS));
        cv.put(EventInfo.PARAM_LAT, json.optDouble(EventInfo.PARAM_LAT, 0));
        cv.put(EventInfo.PARAM_LNG, json.optDouble(EventInfo.PARAM_LNG, 0));
        cv.put(EventInfo.PARAM_CASE_NAME, json.optString(EventInfo.PARAM_CASE_NAME));
        cv.put(EventInfo.PARAM_DATE_START, StringUtils.parseDate(json.optString(EventInfo.PARAM_DATE_START), EVENTS_DATE_TIME_FORMAT));
        cv.put(EventInfo.PARAM_DATE_END, StringUtils.parseDate(json.optString(EventInfo.PARAM_DATE_END), EVENTS_DATE_TIME_FORMAT));
        // These flags are put as Boolean objects rather than the 1/0 ints that toContentValues
        // uses; Android binds a Boolean as 1 or 0, so the Cursor constructor's == 1 test still
        // reads them.
        cv.put(EventInfo.PARAM_ALL_DAY, json.optInt(EventInfo.PARAM_ALL_DAY) == 1);
        cv.put(EventInfo.PARAM_ANDROID_EVENT_ID, json.optInt(EventInfo.PARAM_ANDROID_EVENT_ID));
        cv.put(EventInfo.PARAM_IMPORTANCE, json.optInt(EventInfo.PARAM_IMPORTANCE));
        cv.put(EventInfo.PARAM_EVENT_TYPE_ID, json.optInt(EventInfo.PARAM_EVENT_TYPE_ID));
        cv.put(EventInfo.PARAM_STATUS, json.optInt(EventInfo.PARAM_STATUS) == 1);
        cv.put(EventInfo.PARAM_DELETED, json.optInt(EventInfo.PARAM_DELETED) == 1);
        cv.put(EventInfo.PARAM_DATE_ADD, StringUtils.parseDate(json.optString(EventInfo.PARAM_DATE_ADD), EVENTS_DATE_TIME_FORMAT));
        cv.put(EventInfo.PARAM_DATE_EDIT, StringUtils.parseDate(json.optString(EventInfo.PARAM_DATE_EDIT), EVENTS_DATE_TIME_FORMAT));
        // The server's array text is stored as received, without passing entries through Reminder
        // or EventUser, so non-object entries stay in the column and are skipped only when the
        // Cursor constructor reads them; a missing or empty array stores "".
        JSONArray reminders = json.optJSONArray(EventInfo.PARAM_REMINDERS);
        if (reminders != null && reminders.length() > 0) {
            cv.put(EventInfo.PARAM_REMINDERS, reminders.toString());
        }else cv.put(EventInfo.PARAM_REMINDERS, "");
        JSONArray remind_users = json.optJSONArray(EventInfo.PARAM_REMIND_USERS);
        if (remind_users != null && remind_users.length() > 0) {
            cv.put(EventInfo.PARAM_REMIND_USERS, remind_users.toString());
        }else cv.put(EventInfo.PARAM_REMIND_USERS, "");
        JSONArray responsible_users = json.optJSONArray(EventInfo.PARAM_RESPONSIBLE_USERS);
        if (responsible_users != null && responsible_users.length() > 0) {
            cv.put(EventInfo.PARAM_RESPONSIBLE_USERS, responsible_users.toString());
        }else cv.put(EventInfo.PARAM_RESPONSIBLE_USERS, "");
        return cv;
    }

    /**
     * Returns the largest stored dateEdit by reading the first row of the events table sorted by
     * dateEdit descending, for example 250 when the rows hold 100 and 250. It returns 0 when db is
     * null or closed, when the query yields no cursor, or when the table is empty, and it closes
     * the cursor it opened.
     */
    public static long getLastDateEdit(DataBase db) {
        long dateEdit = 0;
        if (db == null || !db.isOpen()) return dateEdit;
        Cursor cursor = db.query("events", null, null, EventInfo.PARAM_DATE_EDIT + " DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                dateEdit = cursor.getLong(cursor.getColumnIndex(EventInfo.PARAM_DATE_EDIT));
            }
            cursor.close();
        }
        return dateEdit;
    }
}
