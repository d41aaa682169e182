/*
 * Holds the app's block status read from a server JSON object.
 */
package com.galveno.aflatum.engine;

import org.json.JSONObject;

public class AppInfo {

    public static final int BLOCK_APP_OUT_OF_DATE = 1;
    public static final int BLOCK_APP_LOCKED = 2;
    public static final int BLOCK_API_NOT_WORK = 3;

    public int block;
    public String blockText;
    public String apiUrl;
    public String storageUrl;
    public String fileApiUrl;

    /**
     * A missing "block" gives 0, which matches none of the BLOCK_ codes, and a missing "blockText"
     * gives an empty string; the three URL fields stay null.
     */
    public AppInfo(JSONObject jo) {
        block = jo.optInt("block");
        blockText = jo.optString("blockText");
    }
}
