package com.galveno.aflatum.engine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member type of a case type. statuses[0] holds the fields of an individual and, when present,
 * statuses[1] those of a legal person (member status 1 and 2).
 */
public class CaseMemberType {

    public static class Status {
        public CaseField[] fields;

        /**
         * A missing "fields" array gives an empty fields array.
         */
        public Status(JSONObject json) throws JSONException {
            JSONArray ja = json.optJSONArray("fields");
            fields = new CaseField[ja != null ? ja.length() : 0];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new CaseField(ja.getJSONObject(i));
            }
        }
    }

    public int id;
    public String name;
    public Status[] statuses;

    /**
     * A missing "statuses" array gives an empty statuses array.
     */
    public CaseMemberType(JSONObject json) throws JSONException {
        id = json.optInt("id");
        name = json.optString("name");
        JSONArray ja = json.optJSONArray("statuses");
        statuses = new Status[ja != null ? ja.length() : 0];
        for (int i = 0; i < statuses.length; i++) {
            statuses[i] = new Status(ja.getJSONObject(i));
        }
    }

    /**
     * True when there is a choice between an individual and a legal person.
     */
    public boolean hasStatus() {
        return statuses.length > 1;
    }

    /**
     * Returns null when no entry has the id.
     */
    public static CaseMemberType get(CaseMemberType[] members, int id) {
        for (CaseMemberType member : members) {
            if (member.id == id) {
                return member;
            }
        }
        return null;
    }

    /**
     * One row per member type of the case type, in array order; each value is the CaseMemberType.
     */
    public static List<CaseSpinnerData> getSpinnerData(CaseType caseType) {
        List<CaseSpinnerData> list = new ArrayList<>(caseType.members.length);
        for (CaseMemberType member : caseType.members) {
            list.add(new CaseSpinnerData(member.name, member));
        }
        return list;
    }
}
