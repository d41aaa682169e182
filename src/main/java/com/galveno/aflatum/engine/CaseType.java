package com.galveno.aflatum.engine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A case type: the fields of its form and the member types a case of this type can have.
 */
public class CaseType {
    public int id;
    public String name;
    public CaseField[] fields;
    public CaseMemberType[] members;

    /**
     * Missing "fields" or "members" arrays give empty arrays. A bad field throws.
     */
    public CaseType(JSONObject json) throws JSONException {
        id = json.optInt("id");
        name = json.optString("name");
        JSONArray ja = json.optJSONArray("fields");
        fields = new CaseField[ja != null ? ja.length() : 0];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new CaseField(ja.getJSONObject(i));
        }
        ja = json.optJSONArray("members");
        members = new CaseMemberType[ja != null ? ja.length() : 0];
        for (int i = 0; i < members.length; i++) {
            members[i] = new CaseMemberType(ja.getJSONObject(i));
        }
    }

    /**
     * Returns null when no entry has the id.
     */
    public static CaseType get(CaseType[] types, int id) {
        for (CaseType type : types) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    /**
     * One row per type of the upper type, in array order; each value is the CaseType.
     */
    public static List<CaseSpinnerData> getSpinnerData(CaseUpperType upperType) {
        List<CaseSpinnerData> list = new ArrayList<>(upperType.types.length);
        for (CaseType type : upperType.types) {
            list.add(new CaseSpinnerData(type.name, type));
        }
        return list;
    }
}
