/*
 * Lists users who have access, one row per user with full name, email, an access summary and the
 * list of tabs the user can see. addItems turns each UserInfo into a map that keeps the raw
 * fields, for getUserInfo to rebuild, next to the ready display strings that SimpleAdapter binds.
 * Each row's remove button carries its position as a tag. A click forwards that position to the
 * callback, which decides whether to call remove. getAdapter creates an empty adapter that is
 * filled later through addItems.
 */
package com.galveno.aflatum.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.TabInfo;
import com.galveno.aflatum.engine.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccessListAdapter extends SimpleAdapter implements
		View.OnClickListener {

	public static final String KEY_USER_ID = "KEY_USER_ID";
	public static final String KEY_USER_NAME = "KEY_USER_NAME";
	public static final String KEY_USER_SURNAME = "KEY_USER_SURNAME";
	public static final String KEY_USER_PATRONYMIC = "KEY_USER_PATRONYMIC";
	public static final String KEY_USER_EMAIL = "KEY_USER_EMAIL";
	public static final String KEY_FULL_PERM_ID = "KEY_FULL_PERM_ID";
	public static final String KEY_PERM_ID = "KEY_PERM_ID";
	public static final String KEY_TABS = "KEY_TABS";
	public static final String KEY_TABS_LIST = "KEY_ACCESS_LIST";
	public static final String KEY_FULL_NAME = "KEY_FULL_NAME";
	public static final String KEY_EMAIL = "KEY_EMAIL";
	public static final String KEY_INFO = "KEY_INFO";

	private Context mContext;

	/**
	 * The list given to SimpleAdapter; adding or removing entries here followed by
	 * notifyDataSetChanged updates what the list shows.
	 */
	private List<HashMap<String, Object>> mData;

	private IAdapterCallback mCallback;

	public AccessListAdapter(Context context, IAdapterCallback callback,
			List<HashMap<String, Object>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mData = data;
		mContext = context;
		mCallback = callback;
	}

	/**
	 * Positions after pos shift down by one; the new tags are set when getView redraws the rows.
	 */
	public void remove(int pos) {
		mData.remove(pos);
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds a UserInfo from the raw fields stored by addItems; the tabs list is the same object
	 * that was put in, not a copy.
	 */
	public UserInfo getUserInfo(int pos) {
		UserInfo result = null;
		HashMap<String, Object> hm = mData.get(pos);
		if (hm != null) {
			result = new UserInfo();
			result.id = (Integer) hm.get(KEY_USER_ID);
			result.name = (String) hm.get(KEY_USER_NAME);
			result.surname = (String) hm.get(KEY_USER_SURNAME);
			result.patronymic = (String) hm.get(KEY_USER_PATRONYMIC);
			result.email = (String) hm.get(KEY_USER_EMAIL);
			result.fullAccessPermId = (Integer) hm.get(KEY_FULL_PERM_ID);
			result.permId = (Integer) hm.get(KEY_PERM_ID);
			result.tabs = (List<TabInfo>) hm.get(KEY_TABS);
		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		View b = v.findViewById(R.id.removeBtn);
		// Tags are reset on every call because row views are recycled and a reused button must
		// report its current position.
		b.setTag(position);
		b.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Only the remove button is handled; the adapter does not delete the row itself, so the
		// callback must call remove when it should go.
		int position = (int) v.getTag();
		switch (v.getId()) {
		case R.id.removeBtn:
			if (mCallback != null) {
				mCallback.onRemove(this, position);
			}
			break;
		}
	}

	public void addItems(List<UserInfo> list) {
		// Null or empty input returns early and skips notifyDataSetChanged.
		if (list == null || list.size() == 0) {
			return;
		}

		String given = mContext.getString(R.string.given_access_tabs_label);
		String full = mContext.getString(R.string.full_access_to_case_label);

		for (UserInfo user : list) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put(KEY_USER_ID, user.id);
			hm.put(KEY_USER_NAME, user.name);
			hm.put(KEY_USER_SURNAME, user.surname);
			hm.put(KEY_USER_PATRONYMIC, user.patronymic);
			hm.put(KEY_USER_EMAIL, user.email);
			hm.put(KEY_FULL_PERM_ID, user.fullAccessPermId);
			hm.put(KEY_PERM_ID, user.permId);
			hm.put(KEY_TABS, user.tabs);

			// Joins surname, name and patronymic with single spaces, so surname "Ivanov", name
			// "Ivan" and patronymic "Ivanovich" give "Ivanov Ivan Ivanovich".
			hm.put(KEY_FULL_NAME, user.surname.concat(" ").concat(user.name)
					.concat(" ").concat(user.patronymic));
			hm.put(KEY_EMAIL, "(".concat(user.email).concat(")"));

			String accessInfo = given;
			String accessTabList = null;

			// A full-access permission id of 0 means per-tab access: the summary is the "given
			// tabs" label and the tabs become bullet lines, so tabs "A" and "B" give "● A\n● B".
			// Any other id shows the full-access label and no tab list.
			if (user.fullAccessPermId == 0) {
				for (TabInfo tab : user.tabs) {
					if (accessTabList == null) {
						accessTabList = "";
					} else {
						accessTabList = accessTabList + "\n";
					}
					accessTabList = accessTabList.concat("● ").concat(tab.name);
				}
			} else {
				accessInfo = full;
			}
			hm.put(KEY_INFO, accessInfo);
			// With full access or no tabs this stays null, which SimpleAdapter shows as empty
			// text.
			hm.put(KEY_TABS_LIST, accessTabList);
			mData.add(hm);
		}
		notifyDataSetChanged();
	}

	public static AccessListAdapter getAdapter(Context context,
			IAdapterCallback callback) {
		AccessListAdapter adapter = null;

		// A null context yields a null adapter, so callers must check the result before using it.
		if (context == null) {
			return adapter;
		}

		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		adapter = new AccessListAdapter(context, callback, data,
				R.layout.access_list_item, new String[] { KEY_FULL_NAME,
						KEY_EMAIL, KEY_INFO, KEY_TABS_LIST }, new int[] {
						R.id.fullNameLabel, R.id.emailLabel,
						R.id.accsessInfoLabel, R.id.tabListLabel });
		return adapter;
	}
}
