/*
 * Lists UserInfo entries with access permissions, showing full name, email and permission type per
 * row. Items come in through addItems, which appends to the ArrayAdapter's own storage, and
 * checkEmail scans those same items. The menu button shows only for permission types that allow
 * editing. Its popup's edit and remove items call the IAdapterCallback with the row position from
 * the button's tag. mIsLoad is a flag that callers set and read; nothing in the adapter acts on
 * it.
 */
package com.galveno.aflatum.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.UserInfo;

import java.util.List;

import ru.pelvomex.utils.Utils;

public class PermissionsListAdapter extends
        ArrayAdapter<UserInfo>
        implements View.OnClickListener {

    private int mResId;
    private IAdapterCallback mCallback;
    private boolean mIsLoad = false;

    private class ViewHolder {

        private TextView mUserName;
        private TextView mEmail;
        private TextView mPermType;
        private View mMenuBtn;

        public ViewHolder(View view) {
            mUserName = (TextView) view.findViewById(R.id.userName);
            mEmail = (TextView) view.findViewById(R.id.email);
            mPermType = (TextView) view.findViewById(R.id.permType);
            mMenuBtn = view.findViewById(R.id.menuBtn);
        }

    }

    public PermissionsListAdapter(Context context, IAdapterCallback callback, int resource) {
        super(context, resource);

        mResId = resource;
        mCallback = callback;

    }

    public boolean isLoad() {
        return mIsLoad;
    }

    public void setLoad(boolean isLoad) {
        mIsLoad = isLoad;
    }

    /**
     * Case-insensitive linear scan that returns true on the first match. It calls equalsIgnoreCase
     * on each stored email, so every item needs a non-null email.
     */
    public boolean checkEmail(String email) {
        for (int i = 0; i < getCount(); i++) {
            final UserInfo userInfo = getItem(i);
            if (userInfo.email.equalsIgnoreCase(email))
                return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PermissionsListAdapter.ViewHolder viewHolder;

        // check view holder
        if (convertView == null) {

            // get view
            convertView = View.inflate(getContext(), mResId, null);

            // init view holder
            viewHolder = new PermissionsListAdapter.ViewHolder(convertView);

            // set view holder
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (PermissionsListAdapter.ViewHolder) convertView.getTag();
        }

        // get item
        final UserInfo userInfo = getItem(position);

        // Name parts are joined with single spaces, skipping an empty or null surname or
        // patronymic: name "A", empty surname and patronymic "C" give "A C".
        String fullName = userInfo.name;
        if (!TextUtils.isEmpty(userInfo.surname))
            fullName = fullName.concat(" ").concat(userInfo.surname);
        if (!TextUtils.isEmpty(userInfo.patronymic))
            fullName = fullName.concat(" ").concat(userInfo.patronymic);

        viewHolder.mUserName.setText(fullName);
        viewHolder.mEmail.setText(userInfo.email);
        viewHolder.mPermType.setText(userInfo.permType.getResName());
        // INVISIBLE keeps the button's space, so the row layout stays the same for editable and
        // read-only entries.
        viewHolder.mMenuBtn.setVisibility(userInfo.permType.isAccessEdit() ? View.VISIBLE : View.INVISIBLE);
        viewHolder.mMenuBtn.setOnClickListener(this);
        viewHolder.mMenuBtn.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

            // The position is read from v's tag when a menu item is chosen, not when the popup
            // opens.
            case R.id.menuBtn:
                // position is read from the clicked view's tag
                PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        boolean isConsume = false;

                        // Only edit and remove set isConsume; any other menu item returns false,
                        // leaving the event unconsumed.
                        switch (item.getItemId()) {

                            case R.id.menu_edit:
                                if (mCallback != null) {
                                    mCallback.onEdit(PermissionsListAdapter.this, (int) v.getTag());
                                }
                                isConsume = true;
                                break;

                            case R.id.menu_remove:
                                if (mCallback != null) {
                                    mCallback.onRemove(PermissionsListAdapter.this, (int) v.getTag());
                                }
                                isConsume = true;
                                break;

                        }

                        // return true for consume touch
                        return isConsume;
                    }
                };

                Utils.showPopupMenu(getContext(), R.menu.case_perm, v, listener);
                break;

        }
    }

    /**
     * A null list is ignored; otherwise all items are appended after the existing ones.
     */
    public void addItems(List<UserInfo> list) {
        if (list != null) {

            // create data set
            addAll(list);

            // notify
            notifyDataSetChanged();

        }
    }

    /**
     * Returns null when context is null.
     */
    public static PermissionsListAdapter getAdapter(Context context, IAdapterCallback callback) {
        PermissionsListAdapter adapter = null;

        if (context != null) {

            adapter = new PermissionsListAdapter(context, callback, R.layout.permissions_list_item);

        }

        return adapter;
    }

}
