/*
 * Holds one note attached to a case, filled from a server JSON object. Missing numeric keys become
 * 0, missing text keys become empty strings, and the dates stay as raw text.
 */
package com.galveno.aflatum.engine;

import java.io.Serializable;

import org.json.JSONObject;

public class NoteInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_ID = "id";
    public static final String PARAM_CASE_ID = "caseId";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_COLOR = "color";
    public static final String PARAM_DATE_ADD = "dateAdd";
    public static final String PARAM_DATE_EDIT = "dateEdit";
    public static final String PARAM_CREATED_BY_DEVICE = "createdByDevice";
    /**
     * PARAM__ID and PARAM_SYNC have no matching field and are not read by this class.
     */
    public static final String PARAM__ID = "_id";
    public static final String PARAM_DELETED = "deleted";
    public static final String PARAM_SYNC = "sync";

    public int userId;
    public int id;
    public int caseId;
    public String text;
    public int color;
    public String dateAdd;
    public String dateEdit;
    public int createdByDevice;
    public boolean deleted;

    /**
     * Leaves all fields at their defaults for the caller to set.
     */
    public NoteInfo() {}

    public NoteInfo(JSONObject json) {
        id = json.optInt(PARAM_ID);
        caseId = json.optInt(PARAM_CASE_ID);
        userId = json.optInt(PARAM_USER_ID);
        text = json.optString(PARAM_TEXT);
        color = json.optInt(PARAM_COLOR);
        dateAdd = json.optString(PARAM_DATE_ADD);
        dateEdit = json.optString(PARAM_DATE_EDIT);
        createdByDevice = json.optInt(PARAM_CREATED_BY_DEVICE);
        // deleted is true only when the key holds 1; a missing key reads as 0 and gives false.
        deleted = json.optInt(PARAM_DELETED) == 1;
    }
}
