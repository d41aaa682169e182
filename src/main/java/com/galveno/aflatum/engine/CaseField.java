/*
 * Parses a form field definition from JSON. A select option can carry nested fields, so
 * FieldSelect and CaseField build the tree by calling each other. Keys read with get methods throw
 * JSONException when missing; only select_options, max and min are optional.
 */
package com.galveno.aflatum.engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseField {

    public enum EType {
        INPUT, SELECT, CHECK_BOX, TEXT_AREA;
        /**
         * Maps the JSON number by ordinal: 0 INPUT, 1 SELECT, 2 CHECK_BOX, 3 TEXT_AREA. Any other
         * number throws ArrayIndexOutOfBoundsException.
         */
        public static EType get(int index) {
            return values()[index];
        }
    }

    public enum EExtraType {
        TEXT("text"), PHONE("phone"), EMAIL("email"), URL("url"), DATE("date");
        private String mValue;
        private EExtraType(String value) {
            mValue = value;
        }
        /**
         * Matches the text case-insensitively, so "Phone" gives PHONE; unknown text gives null
         * instead of an exception.
         */
        public static EExtraType get(String value) {
            for(EExtraType eExtraType : values()) {
                if(value.equalsIgnoreCase(eExtraType.mValue)) {
                    return eExtraType;
                }
            }
            return null;
        }
    }


    public String label;
    public String attribute;
    public String placeholder;
    public boolean required;
    public FieldSelect[] select_options;
    public EType type;
    public EExtraType extraType;
    public int max;
    public int min;
    public int order;


    /**
     * An inner class, so each instance is tied to the outer CaseField whose constructor creates
     * it.
     */
    public class FieldSelect {
        public int value;
        public String description;
        public boolean selected;
        public CaseField[] fields;

        /**
         * "value", "description", "selected" and "fields" are required, and a missing key throws
         * JSONException. An empty "fields" array gives an empty fields array.
         */
        public FieldSelect(JSONObject jo) throws JSONException {
            value = jo.getInt("value");
            description = jo.getString("description");
            selected = jo.getInt("selected")==1;
            JSONArray ja = jo.getJSONArray("fields");
            fields = new CaseField[ja.length()];
            if(ja != null && ja.length() > 0) {
                for(int i = 0; i < ja.length(); i++) {
                    fields[i] = new CaseField(ja.getJSONObject(i));
                }

            }
        }

        @Override
        public String toString() {
            return "["+value+"] "+description;
        }
    }

    public CaseField(JSONObject jo) throws JSONException {
        label = jo.getString("label");
        attribute = jo.getString("attribute");
        placeholder = jo.getString("placeholder");
        required = jo.getInt("required")==1;
        JSONArray ja = jo.optJSONArray("select_options");
        // select_options stays null, never an empty array, when the key is absent or the array is
        // empty.
        if(ja != null && ja.length() > 0) {
            select_options = new FieldSelect[ja.length()];
            for(int i = 0; i < ja.length(); i++) {
                select_options[i] = new FieldSelect(ja.getJSONObject(i));
            }
        }
        type = EType.get(jo.getInt("type"));
        extraType = EExtraType.get(jo.getString("extraType"));
        // Both default to 0 when absent.
        max = jo.optInt("max", 0);
        min = jo.optInt("min", 0);
        order = jo.getInt("order");
    }

    @Override
    public String toString() {
        return "["+type.name()+"] "+label;
    }
}
