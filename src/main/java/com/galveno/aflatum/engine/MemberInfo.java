/*
 * Holds one member record built from a server JSON object. The constructor copies id, user, type,
 * status, name, both dates, the deleted flag and the device into public fields, and keeps the
 * whole object so that other keys can be read by name through getString and getInt. Java
 * serialization writes the default fields and then the JSON as text, and rebuilds the object from
 * that text on read.
 */
package com.galveno.aflatum.engine;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvomex.utils.StringUtils;

public class MemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Pattern passed to StringUtils.parseDate for the dateAdd and dateEdit texts: four-digit year,
     * month, day, then 24-hour time with seconds.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Keys used for the JSON object; PARAM_COMMENT through PARAM_JSON have no field in this class,
     * so their values live only in the held JSON object.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_COMMENT = "comment";
    public static final String PARAM_PHONE = "phone";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_AGENT = "agent";
    public static final String PARAM_JUDGE = "judge";
    public static final String PARAM_POSITION = "position";
    public static final String PARAM_INN = "inn";
    public static final String PARAM_OGRN = "ogrn";
    public static final String PARAM_OGRNIP = "ogrnip";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_COURT_SITE_URL = "court_site_url";
    public static final String PARAM_SUBCASE_NUMBER = "subcase_number";
    public static final String PARAM_ARBITRATION_ASSESSOR1 = "arbitration_assessor1";
    public static final String PARAM_ARBITRATION_ASSESSOR2 = "arbitration_assessor2";
    public static final String PARAM_SRO = "sro";
    public static final String PARAM_SRO_NUMBER = "sro_number";
    public static final String PARAM_JSON = "json";
    public static final String PARAM_DATE_ADD = "dateAdd";
    public static final String PARAM_DATE_EDIT = "dateEdit";
    public static final String PARAM_DELETED = "deleted";
    public static final String PARAM_CREATED_BY_DEVICE = "createdByDevice";

    public int id;
    public int userId;
    public int type;
    public int status;
    public String name;
    /**
     * Filled by StringUtils.parseDate from the dateAdd text; the value for missing or badly formed
     * text depends on that utility.
     */
    public long dateAdd;
    public long dateEdit;
    /**
     * True only when the JSON holds the number 1; 0, any other number or a missing key give false.
     */
    public boolean deleted;
    public String createdByDevice;

    // JSONObject is not Serializable: writeObject and readObject carry it as its text.
    private transient JSONObject json;

    /**
     * Leaves json null, so getString and getInt need setJson first.
     */
    public MemberInfo() {}

    /**
     * optInt yields 0 and optString yields an empty string for missing keys. The passed object
     * itself is stored, so later changes to it are seen by getString and getInt.
     */
    public MemberInfo(JSONObject json) {
        this.json = json;

        id = json.optInt(PARAM_ID);
        userId = json.optInt(PARAM_USER_ID);
        type = json.optInt(PARAM_TYPE);
        status = json.optInt(PARAM_STATUS);
        name = json.optString(PARAM_NAME);
        dateAdd = StringUtils.parseDate(json.optString(PARAM_DATE_ADD), DATE_TIME_FORMAT);
        dateEdit = StringUtils.parseDate(json.optString(PARAM_DATE_EDIT), DATE_TIME_FORMAT);
        deleted = json.optInt(PARAM_DELETED, 0) == 1;
        createdByDevice = json.optString(PARAM_CREATED_BY_DEVICE);
    }

    /**
     * Default fields go first and the JSON text follows; readObject reads them in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(json == null ? null : json.toString());
    }

    /**
     * Mirrors writeObject. Unparsable text is rethrown as InvalidObjectException, so the caller
     * sees a stream error rather than a JSON one.
     */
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
     * Returns an empty string when the key is missing.
     */
    public String getString(String name) {
        return json.optString(name);
    }

    /**
     * Returns 0 when the key is missing or not a number.
     */
    public int getInt(String name) {
        return json.optInt(name, 0);
    }
}
