/*
 * One person attached to an event, held in EventInfo's remind and responsible lists. It is built
 * from a UserInfo or from JSON. toJsonObject produces the JSON that EventInfo stores in its text
 * columns and later reads back through the JSON constructor.
 */
package com.galveno.aflatum.engine;

import org.json.JSONException;
import org.json.JSONObject;

public class EventUser {

    public int id;
    public String name;
    public String surname;
    public String patronymic;
    public String phone;
    public String email;
    public String avatarPreview;
    public boolean canGetEmail = true;
    public boolean canGetSms;
    public boolean canGetPush;
    public boolean isChecked = false;

    /**
     * Copies identity fields only: phone is not set, canGetEmail keeps its default true, and the
     * SMS and push flags stay false.
     */
    public EventUser(UserInfo userInfo) {
        id = userInfo.id;
        name = userInfo.name;
        surname = userInfo.surname;
        patronymic = userInfo.patronymic;
        email = userInfo.email;
        avatarPreview = userInfo.avatarPreview;
    }

    public EventUser(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        surname = json.optString("surname");
        patronymic = json.optString("patronymic");
        phone = json.optString("phone");
        email = json.optString("email");
        avatarPreview = json.optString("avatarPreview");
        // A flag is set only by exactly 1, so a missing canGetEmail key gives false, unlike the
        // true default on the UserInfo path.
        canGetEmail = json.optInt("canGetEmail") == 1;
        canGetSms = json.optInt("canGetSms") == 1;
        canGetPush = json.optInt("canGetPush") == 1;
    }

    /**
     * Flags are written as 1/0 to match the JSON constructor. A null string field drops its key,
     * so it reads back as "". Returns null on failure, and callers skip null entries. isChecked
     * is not written.
     */
    public JSONObject toJsonObject() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("id", id);
            object.put("name", name);
            object.put("surname", surname);
            object.put("patronymic", patronymic);
            object.put("phone", phone);
            object.put("email", email);
            object.put("avatarPreview", avatarPreview);
            object.put("canGetEmail", canGetEmail ? 1 : 0);
            object.put("canGetSms", canGetSms ? 1 : 0);
            object.put("canGetPush", canGetPush ? 1 : 0);
        }catch (JSONException e){
            e.printStackTrace();
            object = null;
        }
        return object;
    }
}
