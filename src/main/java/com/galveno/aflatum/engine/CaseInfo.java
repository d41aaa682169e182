package com.galveno.aflatum.engine;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvomex.utils.StringUtils;

/**
 * Fields parsed from one case record of the server JSON. The source object is kept so that the
 * case-type field attributes can be read through getString and getInt.
 */
public class CaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String PARAM_ID = "id";
    private static final String PARAM_USER_ID = "userId";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_CASE_NUM = "caseNum";
    private static final String PARAM_UPPER_TYPE = "upperType";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_SHARED = "shared";
    private static final String PARAM_VISIBILITY = "visibility";
    private static final String PARAM_COURT = "court";
    private static final String PARAM_DATE_ADD = "dateAdd";
    private static final String PARAM_DATE_EDIT = "dateEdit";
    private static final String PARAM_LAST_EVENT = "lastEvent";
    private static final String PARAM_MEMBER_COUNT = "memberCount";
    private static final String PARAM_FILE_COUNT = "fileCount";

    public int id;
    public int userId;
    public String name;
    public String caseNum;
    public int upperType;
    public int type;
    public boolean shared;
    public boolean visibility;
    public String court;
    public long dateAdd;
    public long dateEdit;
    public EventInfo lastEvent;
    public int memberCount;
    public int fileCount;

    // Filled by Connector.cases_getById; null when the case has none.
    public List<TabInfo> tabsList;
    public List<MemberInfo> membersList;

    // JSONObject is not Serializable: writeObject and readObject carry it as its text.
    private transient JSONObject json;

    /**
     * Starts with an empty json, so getString and getInt work before setJson.
     */
    public CaseInfo() {
        json = new JSONObject();
    }

    /**
     * Missing number keys become 0 and missing text keys become "". Only the value 1 counts as
     * shared or visible. lastEvent stays null when the key is absent.
     */
    public CaseInfo(JSONObject json) {
        this.json = json;

        id = json.optInt(PARAM_ID);
        userId = json.optInt(PARAM_USER_ID);
        name = json.optString(PARAM_NAME);
        caseNum = json.optString(PARAM_CASE_NUM);
        upperType = json.optInt(PARAM_UPPER_TYPE);
        type = json.optInt(PARAM_TYPE);
        shared = json.optInt(PARAM_SHARED, 0) == 1;
        visibility = json.optInt(PARAM_VISIBILITY, 0) == 1;
        court = json.optString(PARAM_COURT);
        dateAdd = StringUtils.parseDate(json.optString(PARAM_DATE_ADD), DATE_TIME_FORMAT);
        dateEdit = StringUtils.parseDate(json.optString(PARAM_DATE_EDIT), DATE_TIME_FORMAT);
        JSONObject jsonLastEvent = json.optJSONObject(PARAM_LAST_EVENT);
        if (jsonLastEvent != null) {
            lastEvent = new EventInfo(jsonLastEvent);
        }
        memberCount = json.optInt(PARAM_MEMBER_COUNT);
        fileCount = json.optInt(PARAM_FILE_COUNT);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(json == null ? null : json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String text = (String) in.readObject();
        try {
            json = text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns "" when the key is absent.
     */
    public String getString(String name) {
        return json.optString(name);
    }

    /**
     * Returns 0 when the key is absent or not a number.
     */
    public int getInt(String name) {
        return json.optInt(name, 0);
    }

    @Override
    public String toString() {
        return name;
    }
}
