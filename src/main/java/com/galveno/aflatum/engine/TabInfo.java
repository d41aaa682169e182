/*
 * Holds one tab of a case parsed from JSON, with type expected to be one of the TYPE_TAB
 * constants. newParentId, documents, isAccess and permissId are not read from JSON and keep their
 * defaults until the caller sets them.
 */
package com.galveno.aflatum.engine;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class TabInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_TAB_NONE   = 0;
    public static final int TYPE_TAB_INFOS  = 1;
    public static final int TYPE_TAB_EVENTS = 2;
    public static final int TYPE_TAB_FILES  = 3;
    public static final int TYPE_TAB_NOTES  = 4;

    public int id;
    public int parentId;
    public int newParentId;
    public int caseId;
    public int type;
    public String name;
    public String color;
    public String dateAdd;
    public String dateEdit;
    /**
     * Kept as the raw JSON text, not a number.
     */
    public String order;
    public int createdByDevice;
    public boolean deleted;

    public List<FileInfo> documents;

    public boolean isAccess;
    public int permissId;

    public TabInfo() {}

    public TabInfo(JSONObject json) {
        id = json.optInt("id");
        parentId = json.optInt("parentId");
        caseId = json.optInt("caseId");
        type = json.optInt("type");
        name = json.optString("name");
        color = json.optString("color");
        dateAdd = json.optString("dateAdd");
        dateEdit = json.optString("dateEdit");
        order = json.optString("order");
        createdByDevice = json.optInt("createdByDevice");
        // True only when the key holds 1.
        deleted = json.optInt("deleted") == 1;
    }
}
