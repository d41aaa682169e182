package com.cocosw.bottomsheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the bottom sheet library (the served versions lack
 * Builder.setCancelOnSwipeDown and grid(int)). show() opens a plain dialog that lists the titles
 * of the menu's visible items; choosing one closes the dialog and passes the item's id to the
 * listener as "which".
 */
public class BottomSheet {

    private BottomSheet() {
    }

    public static class Builder {

        private final Activity mActivity;
        private CharSequence mTitle;
        private int mMenuRes;
        private DialogInterface.OnClickListener mListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        /** A plain dialog cannot be swiped, so there is nothing to turn off. */
        public Builder setCancelOnSwipeDown(boolean cancelOnSwipeDown) {
            return this;
        }

        public Builder title(int titleRes) {
            mTitle = mActivity.getText(titleRes);
            return this;
        }

        /** The items are shown as a list, whatever the number of columns. */
        public Builder grid(int columns) {
            return this;
        }

        public Builder sheet(int menuRes) {
            mMenuRes = menuRes;
            return this;
        }

        public Builder listener(DialogInterface.OnClickListener listener) {
            mListener = listener;
            return this;
        }

        public AlertDialog show() {
            PopupMenu popup = new PopupMenu(mActivity, mActivity.getWindow().getDecorView());
            popup.inflate(mMenuRes);
            Menu menu = popup.getMenu();
            List<CharSequence> titles = new ArrayList<>();
            final List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    titles.add(item.getTitle());
                    ids.add(item.getItemId());
                }
            }
            return new AlertDialog.Builder(mActivity)
                    .setTitle(mTitle)
                    .setItems(titles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                mListener.onClick(dialog, ids.get(which));
                            }
                        }
                    })
                    .show();
        }
    }
}
