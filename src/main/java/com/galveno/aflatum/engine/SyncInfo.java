/*
 * Reads a sync response: the datetime text is parsed with the same pattern MemberInfo uses, and
 * the items array is kept as JSON text.
 */
package com.galveno.aflatum.engine;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelvomex.utils.StringUtils;

public class SyncInfo {
    public long datetime;
    public String items;

    public SyncInfo(JSONObject json) {
        datetime = StringUtils.parseDate(json.optString("datetime"), "yyyy-MM-dd HH:mm:ss");

        JSONArray itemArray = json.optJSONArray("items");

        // items stays null when the array is missing or empty.
        if (itemArray != null && itemArray.length() > 0) {
            items = itemArray.toString();
        }
    };
}
