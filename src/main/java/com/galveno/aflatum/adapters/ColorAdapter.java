/*
 * Supplies colour choices for spinner-like widgets from ColorItem arrays, either built by hand or
 * read from resources. The factory methods read a typed array whose entries each point to a string
 * array. They parse those strings into ColorItem objects and hand the array to the constructor,
 * which keeps that same array for index lookups. The collapsed view is a bare View, filled with
 * the item colour only in fill mode. Drop-down rows inflate the given layout and show a swatch and
 * a name, plus a second swatch and a text colour in three-colour mode.
 */
package com.galveno.aflatum.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.ColorItem;

public class ColorAdapter extends ArrayAdapter<ColorItem> {
	
	private Context mContext;
	private int mResource;
	
	/**
	 * The array also passed to the superclass; getColor, getColor2, getTextColor, getName and
	 * getPosition index it directly, so their positions match the adapter's item positions.
	 */
	private ColorItem[] mData;
	private boolean mIsFill, mIsThreeColor;
	
	public ColorAdapter(Context context, boolean isFill, boolean isThreeColor, int resource, ColorItem[] objects) {
		super(context, resource, objects);
		mContext = context;
		mResource = resource;
		mData = objects;
		mIsFill = isFill;
		mIsThreeColor = isThreeColor;
	}
	
	public int getColor(int position) {
		return mData[position].color;
	}
	
	public int getColor2(int position) {
		return mData[position].color2;
	}
	
	public int getTextColor(int position) {
		return mData[position].textColor;
	}
	
	private String getName(int position) {
		return mData[position].name;
	}
	
	/**
	 * Expects selColorHex as six RGB hex digits without '#'; "#ff" is prepended to make the colour
	 * opaque, e.g. "00ff00" becomes "#ff00ff00". Returns the index of the first item with that
	 * exact colour, or defaultPosition unchanged if nothing matches or parsing fails.
	 */
	public int getPosition(String selColorHex, int defaultPosition) {
		try {
			int selColor = Color.parseColor(new StringBuilder("#ff").append(selColorHex).toString());
			int i = 0;
			for (ColorItem colorItem : mData) {
				if (selColor == colorItem.color) return i;
				i++;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return defaultPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The collapsed view carries no text. With mIsFill false no background is set, so a reused
		// view keeps whatever background it already had.
		if (convertView == null) convertView = new View(mContext);
		if (mIsFill) convertView.setBackgroundColor(getColor(position));
		return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The resource layout must contain views with ids color and name, and also color2 when
		// mIsThreeColor is set.
		if (convertView == null) convertView = View.inflate(mContext, mResource, null);
		View v = convertView.findViewById(R.id.color);
		v.setBackgroundColor(getColor(position));

		TextView nameTextView = (TextView)convertView.findViewById(R.id.name);
		nameTextView.setText(getName(position));

		if (mIsThreeColor) {
			v = convertView.findViewById(R.id.color2);
			v.setBackgroundColor(getColor2(position));
			nameTextView.setTextColor(getTextColor(position));
		}
		return convertView;
	}
	
	/**
	 * Each entry of resArrId must reference a string array. Its first string is a colour that
	 * Color.parseColor accepts, such as "#ff0000", and its second is passed on as the item's text.
	 * An entry with no resource id leaves its slot in the result null.
	 */
	public static ColorAdapter getAdapter(Context context, boolean isFill, int resItemId, int resArrId) {
		TypedArray highlightColors = context.getResources().obtainTypedArray(resArrId);
		ColorItem highlightColorsArr[] = new ColorItem[highlightColors.length()];
	    for (int i = 0; i < highlightColors.length(); i++) {
	    	int id = highlightColors.getResourceId(i, 0);
	    	if (id > 0) {
	    		String[] highlightColorArr = context.getResources().getStringArray(id);
	    		highlightColorsArr[i] = new ColorItem(Color.parseColor(highlightColorArr[0]), highlightColorArr[1]);
	    	}
	    }
	    // The typed array is released only after every entry has been read.
	    highlightColors.recycle();
	    return new ColorAdapter(context, isFill, false, resItemId, highlightColorsArr);
	}
	
	public static ColorAdapter getAdapter(Context context, boolean isFill, int resItemId, ColorItem colors[]) {
	    return new ColorAdapter(context, isFill, false, resItemId, colors);
	}

	public static ColorAdapter getAdapterThreeColor(Context context, int resItemId, int resArrId) {
	    return new ColorAdapter(context, false, true, resItemId, getThreeColorArray(context, resArrId));
	}
	
	/**
	 * Uses the same resource layout as the two-string form, but each referenced string array holds
	 * three colour strings followed by the text, and the three parsed colours are passed to
	 * ColorItem in that order.
	 */
	public static ColorItem[] getThreeColorArray(Context context, int resArrId) {
		TypedArray highlightColors = context.getResources().obtainTypedArray(resArrId);
		ColorItem highlightColorsArr[] = new ColorItem[highlightColors.length()];
	    for (int i = 0; i < highlightColors.length(); i++) {
	    	int id = highlightColors.getResourceId(i, 0);
	    	if (id > 0) {
	    		String[] highlightColorArr = context.getResources().getStringArray(id);
	    		highlightColorsArr[i] = new ColorItem(Color.parseColor(highlightColorArr[0]), Color.parseColor(highlightColorArr[1]), Color.parseColor(highlightColorArr[2]), highlightColorArr[3]);
	    	}
	    }
	    highlightColors.recycle();
	    return highlightColorsArr;
	}
}
