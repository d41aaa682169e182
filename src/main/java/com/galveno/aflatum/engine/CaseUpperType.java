package com.galveno.aflatum.engine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the "data" array of cases.getTypesRelations: a category of cases with its types.
 */
public class CaseUpperType {
    public int id;
    public String name;
    public CaseType[] types;

    /**
     * A missing "types" array gives an empty types array. A bad case type throws.
     */
    public CaseUpperType(JSONObject json) throws JSONException {
        id = json.optInt("id");
        name = json.optString("name");
        JSONArray ja = json.optJSONArray("types");
        types = new CaseType[ja != null ? ja.length() : 0];
        for (int i = 0; i < types.length; i++) {
            types[i] = new CaseType(ja.getJSONObject(i));
        }
    }

    /**
     * Returns null when no entry has the id.
     */
    public static CaseUpperType get(CaseUpperType[] upperTypes, int id) {
        for (CaseUpperType upperType : upperTypes) {
            if (upperType.id == id) {
                return upperType;
            }
        }
        return null;
    }

    /**
     * One row per upper type, in array order; each value is the CaseUpperType.
     */
    public static List<CaseSpinnerData> getSpinnerData(CaseUpperType[] upperTypes) {
        List<CaseSpinnerData> list = new ArrayList<>(upperTypes.length);
        for (CaseUpperType upperType : upperTypes) {
            list.add(new CaseSpinnerData(upperType.name, upperType));
        }
        return list;
    }
}
