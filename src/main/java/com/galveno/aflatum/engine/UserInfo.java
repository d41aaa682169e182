/*
 * Builds a serializable user profile from a JSON object that comes in one of two shapes, chosen by
 * whether a non-empty "email" key is present. The full-profile shape fills names, drive usage,
 * notification flags and the timezone, while the other shape reads "user"-prefixed keys plus
 * permission data and a list of tabs. Each branch fills only its own fields, so the rest keep Java
 * defaults such as 0, false or null.
 */
package com.galveno.aflatum.engine;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class UserInfo implements Serializable {
    /**
     * Timezone name and offset as text; optString with no fallback turns a missing key into an
     * empty string.
     */
    public static class TimeZoneInfo implements Serializable {
        public String name;
        public String offset;

        public TimeZoneInfo() {}

        public TimeZoneInfo(JSONObject json) {
            this.name = json.optString("name");
            this.offset = json.optString("offset");
        }
    }

    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String surname;

    public String email;
    public String patronymic;

    public long driveAvailable;
    public long driveUsed;
    public int driveUsedPerc;

    public List<TabInfo> tabs;

    public int permId;
    public EPermissionType permType;

    public int fullAccessPermId;

    public String avatarPreview;

    public boolean smsNotify;
    public boolean emailNotify;
    public boolean pushNotify;

    public boolean reminderSmsFlag;
    public boolean reminderEmailFlag;
    public boolean reminderPushFlag;

    public TimeZoneInfo timezone;
    public boolean timeZoneAutoDetect;

    public UserInfo() {}

    /**
     * With null as the fallback, a missing or empty "email" sends parsing to the else branch,
     * which reads the address from "userEmail" instead.
     */
    public UserInfo(JSONObject json) {
        this.email = json.optString("email", null);

        if (!TextUtils.isEmpty(this.email)) {
            this.id = json.optInt("id", 0);
            this.name = json.optString("name");
            this.surname = json.optString("surname");
            this.patronymic = json.optString("patronymic");

            this.driveAvailable = json.optLong("driveAvailable");
            this.driveUsed = json.optLong("driveUsed");
            this.driveUsedPerc = json.optInt("driveUsedPerc");

            this.avatarPreview = json.optString("avatarPreview");

            // Flags arrive as integers and only 1 becomes true, so 0, 2 or a missing key (optInt
            // gives 0) all read as false.
            this.smsNotify = json.optInt("smsNotify") == 1;
            this.emailNotify = json.optInt("emailNotify") == 1;
            this.pushNotify = json.optInt("pushNotify") == 1;

            this.reminderSmsFlag = json.optInt("reminderSmsFlag") == 1;
            this.reminderEmailFlag = json.optInt("reminderEmailFlag") == 1;
            this.reminderPushFlag = json.optInt("reminderPushFlag") == 1;

            JSONObject timezoneObject = json.optJSONObject("timezone");
            // timezone stays null when the key is absent or is not an object, so readers must
            // check for null.
            if (timezoneObject != null) {
                this.timezone = new TimeZoneInfo(timezoneObject);
            }
            this.timeZoneAutoDetect = json.optInt("timeZoneAutoDetect") == 1;
        }
        else {
            this.id = json.optInt("userId", 0);
            // Fallbacks differ by key: an absent email or name becomes the text "null", while an
            // absent surname or patronymic becomes empty.
            this.email = json.optString("userEmail", "null");
            this.name = json.optString("userName", "null");
            this.surname = json.optString("userSurname", "");
            this.patronymic = json.optString("userPatronymic", "");

            this.fullAccessPermId = json.optInt("fullAccessPermId");

            this.permId = json.optInt("permId", 0);
            // The integer code passed to EPermissionType.get is 0 when "permType" is absent.
            this.permType = EPermissionType.get(json.optInt("permType"));

            JSONArray tabsJson = json.optJSONArray("tabs");
            // tabs stays null, not an empty list, when the array is missing or has no elements.
            if (tabsJson != null && tabsJson.length() > 0) {
                this.tabs = new ArrayList<TabInfo>();
                for (int i = 0; i < tabsJson.length(); i++) {
                    JSONObject tabJson = tabsJson.optJSONObject(i);
                    TabInfo tab = new TabInfo();
                    // The keys cross over here: the tab's own "id" goes to permissId and "tabId"
                    // goes to id.
                    tab.permissId = tabJson.optInt("id", 0);
                    tab.id = tabJson.optInt("tabId");
                    tab.name = tabJson.optString("tabName");
                    tab.caseId = tabJson.optInt("caseId");
                    this.tabs.add(tab);
                }
            }
        }
    }
}
