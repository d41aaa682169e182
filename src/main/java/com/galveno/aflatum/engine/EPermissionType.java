/*
 * Lists permission levels with a label resource and an edit flag, converts stored ints to levels,
 * and builds spinner entries for every level except OWNER.
 */
package com.galveno.aflatum.engine;

import android.content.Context;

import com.galveno.aflatum.R;

import java.util.ArrayList;
import java.util.List;

public enum EPermissionType {
    REVIEW(R.string.perm_review_label, true),
    COMMENT(R.string.perm_comment_label, true),
    DOWNLOAD_FILES(R.string.perm_download_file_label, true),
    FULL_ACCESS(R.string.perm_full_access_label, true),
    OWNER(R.string.owner_label, false);

    private int mResName;
    private boolean mIsAccessEdit;

    EPermissionType(int resName, boolean isAccessEdit) {
        mResName = resName;
        mIsAccessEdit = isAccessEdit;
    }

    public int getResName() {
        return mResName;
    }

    public boolean isAccessEdit() {
        return mIsAccessEdit;
    }

    /**
     * 99 maps to OWNER. Any other value indexes values(), so 0 gives REVIEW and 3 gives
     * FULL_ACCESS, and a value outside 0–4 throws.
     */
    public static EPermissionType get(int value) {
        if (value == 99) return OWNER;
        return EPermissionType.values()[value];
    }

    public static List<CaseSpinnerData> toArray(Context context) {
        List<CaseSpinnerData> arr = new ArrayList<>();
        for (EPermissionType perm : EPermissionType.values()) {
            // OWNER is skipped, so the list holds the four other levels.
            if (perm == EPermissionType.OWNER) continue;
            arr.add(new CaseSpinnerData(context.getString(perm.getResName()), perm));
        }
        return arr;
    }
}
