/*
 * Maps five importance levels to a drawable, a hex colour and a label string, and builds colour
 * and spinner lists from them in declaration order.
 */
package com.galveno.aflatum.engine;

import android.content.Context;
import android.graphics.Color;

import com.galveno.aflatum.R;

import java.util.ArrayList;
import java.util.List;

public enum EImportance {
    RED(R.drawable.event_importance_red, "7a1e1e", R.string.red_color_label),
    YELLOW(R.drawable.event_importance_yellow, "c2b14e", R.string.yellow_color_label),
    BLUE(R.drawable.event_importance_blue, "6e8fd5", R.string.blue_color_label),
    GREEN(R.drawable.event_importance_green, "5caf6c", R.string.green_color_label),
    WHITE(R.drawable.event_importance_white, "606060", R.string.white_color_label);

    private int resId;
    private String colorText;
    private int colorNameResId;

    EImportance(int resId, String colorText, int colorNameResId) {
        this.resId = resId;
        this.colorText = colorText;
        this.colorNameResId = colorNameResId;
    }

    public int getResId() {
        return resId;
    }

    public int getColor() {
        // Prefixing "#" lets Color.parseColor read the six-digit hex text as an opaque colour.
        return Color.parseColor("#" + colorText);
    }

    /**
     * Looks the colour up by ordinal. An index outside 0–4 throws inside the try, so ordinal 7,
     * for example, returns defaultColor.
     */
    public static int getColor(int ordinal, int defaultColor) {
        try {
            return Color.parseColor("#" + EImportance.values()[ordinal].colorText);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultColor;
        }
    }

    public static ColorItem[] getColorItems(Context context) {
        // Array index i follows values() order, so it equals each constant's ordinal.
        ColorItem[] clors = new ColorItem[EImportance.values().length];
        int i = 0;
        for (EImportance colorImportance : EImportance.values()) {
            clors[i] = new ColorItem(Color.parseColor("#" + colorImportance.colorText),
                    context.getString(colorImportance.colorNameResId));
            i++;
        }
        return clors;
    }

    public static List<CaseSpinnerData> getSpinnerData(Context context) {
        List<CaseSpinnerData> list = new ArrayList<>(EImportance.values().length);
        for (EImportance type : EImportance.values()) {
            // Each entry carries its constant, so a selected spinner item maps straight back to an
            // importance level.
            list.add(new CaseSpinnerData(context.getString(type.colorNameResId), type));
        }
        return list;
    }
}
