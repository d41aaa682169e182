package com.galveno.aflatum.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galveno.aflatum.engine.ColorItem;

/**
 * Like ColorAdapterV2, the item's colour is the text colour of the row, but the closed spinner
 * uses the plain spinner row and only the list uses the drop-down row. Position i is item i.
 */
public class ColorAdapterV3 extends ArrayAdapter<ColorItem> {

    public ColorAdapterV3(Context context, int resource, ColorItem objects[]) {
        super(context, resource, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        setTextColor(view, position);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        setTextColor(view, position);
        return view;
    }

    private void setTextColor(View view, int position) {
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setTextColor(getItem(position).color);
        }
    }

    public static ColorAdapterV3 getAdapter(Context context, ColorItem objects[]) {
        return new ColorAdapterV3(context, android.R.layout.simple_spinner_item, objects);
    }
}
