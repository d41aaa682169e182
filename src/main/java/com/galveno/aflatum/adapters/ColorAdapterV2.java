/*
 * Shows ColorItem values in the platform's simple spinner layout, tinting each row's text with the
 * item's own colour both in the closed spinner and in the drop-down list. The superclass builds
 * and fills each row, and the overrides only change the text colour of its text1 view. Rows
 * without that view are left as they are.
 */
package com.galveno.aflatum.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.galveno.aflatum.engine.ColorItem;

public class ColorAdapterV2 extends ArrayAdapter<ColorItem> {

    public ColorAdapterV2(Context context, int resource, ColorItem objects[]) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
        if (textView != null) {
            ColorItem colorItem = getItem(position);
            textView.setTextColor(colorItem.color);
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
        if (textView != null) {
            ColorItem colorItem = getItem(position);
            textView.setTextColor(colorItem.color);
        }
        return view;
    }

    /**
     * The closed spinner and the drop-down both use the platform dropdown item layout, so each row
     * has a text1 view to tint.
     */
    public static ColorAdapterV2 getAdapter(Context context, ColorItem objects[]) {
        return new ColorAdapterV2(context, android.R.layout.simple_spinner_dropdown_item, objects);
    }
}
