/*
 * Describes a selectable kind of event, read from the event-type JSON that DataStore keeps, and
 * manages an icon file for each type. loadList parses that JSON and keeps only active entries.
 * loadIcons downloads each entry's icon into the folder given by Const, named "icon_" plus the id.
 * getDrawableIcon later loads that same file into a cached Drawable, so icons appear only after
 * loadIcons has run.
 */
package com.galveno.aflatum.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.StringUtils;

public class EventType {

    public static final String ICON_FILE_NAME = "icon_";

    public int id;
    public String name;
    public String icon;
    public Drawable iconDrawable;
    public boolean active;
    public long dateEdit;

    public EventType(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        icon = json.optString("icon");
        active = json.optInt("active") == 1;
        dateEdit = StringUtils.parseDate(json.optString("dateEdit"), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Drawable.createFromPath returns null for a missing or undecodable file; that null is stored,
     * so the null check retries the load on the next call.
     */
    public Drawable getDrawableIcon(Context context) {
        if (iconDrawable == null) {
            File folder = Const.getFolderInAppEventTypeIcon(context);
            iconDrawable = Drawable.createFromPath(folder.getPath() + File.separator + ICON_FILE_NAME + id);
        }
        return iconDrawable;
    }

    public static EventType get(int id, List<EventType> items) {
        if (items != null && !items.isEmpty()) {
            for (EventType item : items) {
                if (item.id == id) return item;
            }
        }
        return null;
    }

    /**
     * Returns the list index of the matching id, or 0 when the list is null, empty or has no
     * match, so a miss looks the same as a hit on the first entry.
     */
    public static int getPosition(int id, List<EventType> items) {
        int position = 0;
        if (items != null && !items.isEmpty()) {
            for (EventType item : items) {
                if (item.id == id) {
                    return position;
                } else {
                    position++;
                }
            }
        }
        return 0;
    }

    /**
     * Returns null when nothing is stored, when the text has no non-empty "eventTypes" array, or
     * when parsing fails. getJSONObject throws on any non-object entry, so one bad entry makes the
     * whole result null. An array with no active entries gives an empty list.
     */
    public static List<EventType> loadList(Context context) {
        String data = DataStore.loadEventTypes(context);
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                JSONArray items = json.optJSONArray("eventTypes");
                if (items != null && items.length() > 0) {
                    List<EventType> list = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) {
                        EventType item = new EventType(items.getJSONObject(i));
                        if (item.active) list.add(item);
                    }
                    return list;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void loadIcons(Context context) {
        List<EventType> list = loadList(context);
        if (list != null && !list.isEmpty()) {
            File folder = Const.getFolderInAppEventTypeIcon(context);
            if (!folder.exists()) folder.mkdirs();
            for (EventType item : list) {
                File iconFile = new File(folder, ICON_FILE_NAME + item.id);
                // Each download's exception is caught on its own, so one failed icon does not stop
                // the rest.
                try {
                    NetworkUtils.httpDownload(item.icon, iconFile, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static List<CaseSpinnerData> getSpinnerData(List<EventType> items) {
        List<CaseSpinnerData> list = new ArrayList<>(items.size());
        for (EventType item : items) {
            list.add(new CaseSpinnerData(item.name, item));
        }
        return list;
    }
}
