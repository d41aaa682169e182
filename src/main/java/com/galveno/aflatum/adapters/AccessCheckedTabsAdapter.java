/*
 * Adapts a list of tabs into a list of rows, each with a name label and an access checkbox. Each
 * TabInfo becomes a map that records its id, its permission id and its name, plus an access flag
 * that starts true when the permission id is above zero. The same map list backs both
 * SimpleAdapter's binding and this class, so checkbox clicks, setChecked and setFullAccess change
 * what is drawn on the next refresh. getTabInfoList turns the maps back into TabInfo objects
 * carrying the edited access flags.
 */
package com.galveno.aflatum.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.TabInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccessCheckedTabsAdapter extends SimpleAdapter {

	private static final String KEY_TAB_ID = "KEY_TAB_ID";
	private static final String KEY_TAB_PERM_ID = "KEY_TAB_PERM_ID";
	private static final String KEY_TAB_NAME = "KEY_TAB_NAME";
	private static final String KEY_TAB_ACCESS = "KEY_TAB_ACCESS";

	/**
	 * The very list handed to SimpleAdapter, so edits made here are what the rows show.
	 */
	private List<HashMap<String, Object>> mData;
	
	/**
	 * One flag for all rows; setFullAccess changes it and getView applies it to each checkbox.
	 */
	private boolean mIsEnabled = true;

	public AccessCheckedTabsAdapter(Context context,
			List<HashMap<String, Object>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mData = data;
	}

	public int getPermId(int pos) {
		return (int) mData.get(pos).get(KEY_TAB_PERM_ID);
	}

	public void setChecked(int pos, boolean isChecked) {
		mData.get(pos).put(KEY_TAB_ACCESS, isChecked);
	}

	/**
	 * Checking grants access to every tab; unchecking restores each tab's starting state, so a tab
	 * with permission id 5 stays checked and one with 0 is cleared. Tabs the user ticked by hand
	 * in between are overwritten either way.
	 */
	public void setFullAccess(boolean isChecked, boolean enabled) {
		int i = 0;
		for (HashMap<String, Object> hm : mData) {			
			if(isChecked) {
				hm.put(KEY_TAB_ACCESS, isChecked);
			} else {
				hm.put(KEY_TAB_ACCESS, (getPermId(i) > 0));
			}
			++i;
		}
		mIsEnabled = enabled;
		notifyDataSetChanged();
	}

	public List<TabInfo> getTabInfoList() {
		List<TabInfo> list = new ArrayList<TabInfo>();
		for (HashMap<String, Object> hm : mData) {
			TabInfo tabInfo = new TabInfo();
			tabInfo.id = (int) hm.get(KEY_TAB_ID);
			tabInfo.name = hm.get(KEY_TAB_NAME).toString();
			tabInfo.permissId = (int) hm.get(KEY_TAB_PERM_ID);
			tabInfo.isAccess = (boolean) hm.get(KEY_TAB_ACCESS);
			list.add(tabInfo);
		}
		return list;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row position stored as the tag in getView says which map to update, so the data
			// matches the box the user just toggled.
			setChecked((int) v.getTag(), ((CheckBox) v).isChecked());
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// SimpleAdapter sets the checkbox from the Boolean under KEY_TAB_ACCESS; the tag and
		// enabled state are then set again on every call because row views are recycled.
		View v = super.getView(position, convertView, parent);
		CheckBox cb = (CheckBox) v.findViewById(R.id.tabCheckBox);
		cb.setTag(position);
		cb.setEnabled(mIsEnabled);
		cb.setOnClickListener(clickListener);
		return v;
	}

	public static AccessCheckedTabsAdapter getAdapter(Context context,
			List<TabInfo> list) {
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (TabInfo tab : list) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put(KEY_TAB_ID, tab.id);
			hm.put(KEY_TAB_PERM_ID, tab.permissId);
			hm.put(KEY_TAB_NAME, tab.name);
			hm.put(KEY_TAB_ACCESS, (tab.permissId > 0));
			data.add(hm);
		}

		return new AccessCheckedTabsAdapter(context, data,
				R.layout.access_tabs_list_item, new String[] { KEY_TAB_NAME,
						KEY_TAB_ACCESS }, new int[] { R.id.tabNameLabel,
						R.id.tabCheckBox });
	}
}
