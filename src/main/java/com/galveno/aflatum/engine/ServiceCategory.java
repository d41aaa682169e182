/*
 * Builds service categories from the stored service list. The JSON text returned by
 * DataStore.loadServiceList holds a categories array; each category has an id, a name, and groups
 * that are turned into ServiceGroup objects.
 */
package com.galveno.aflatum.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCategory {
    public int id;
    public String name;
    /**
     * Stays null when the groups array is missing or empty.
     */
    public List<ServiceGroup> groups;

    public ServiceCategory(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");

        JSONArray groupArray = json.optJSONArray("groups");

        if (groupArray != null && groupArray.length() > 0) {
            int length = groupArray.length();
            groups = new ArrayList<>(length);

            for (int i = 0; i < length; i++) {
                groups.add(new ServiceGroup(groupArray.optJSONObject(i)));
            }
        }
    }

    /**
     * Returns null when the text has no categories, the array is empty, or an item is not an
     * object. In the last case getJSONObject throws, the exception is printed, and the partial
     * list is dropped.
     */
    public static List<ServiceCategory> getCategories(Context context) {
        try {
            JSONArray categories = getCategories(DataStore.loadServiceList(context));

            if (categories != null && categories.length() > 0) {
                int length = categories.length();
                List<ServiceCategory> result = new ArrayList<ServiceCategory>(length);

                for (int i = 0; i < length; i++) {
                    result.add(new ServiceCategory(categories.getJSONObject(i)));
                }

                return result;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null for unparsable text or a missing categories key; the exception is printed, not
     * rethrown.
     */
    public static JSONArray getCategories(String info) {
        JSONArray result = null;

        try {
            final JSONObject object = new JSONObject(info);
            result = object.optJSONArray("categories");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
