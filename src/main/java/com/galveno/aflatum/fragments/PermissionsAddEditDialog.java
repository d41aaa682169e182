/*
 * Manages who can access one case: a list of current permissions loaded on a background thread,
 * plus an email field and a permission-type spinner for adding or changing access. loadPermissions
 * fetches the list through IActivityCallback and posts the result to a handler made on the calling
 * thread, where the adapter is refilled. addPermission checks the email and calls setPermission;
 * on success it clears the field and reloads, checking that the email now appears. Row actions
 * from the adapter return through onRemove and onEdit, and dismissing the dialog sends message 0
 * to the caller's handler.
 */
package com.galveno.aflatum.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.galveno.aflatum.R;
import com.galveno.aflatum.adapters.PermissionsListAdapter;
import com.galveno.aflatum.engine.CaseSpinnerData;
import com.galveno.aflatum.engine.EPermissionType;
import com.galveno.aflatum.engine.IActivityCallback;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.engine.UserInfo;

import java.util.List;

import ru.pelvomex.utils.Utils;

public class PermissionsAddEditDialog extends AlertDialog implements DialogInterface.OnDismissListener, IAdapterCallback, View.OnClickListener {

    /**
     * Key for the case id in the extras built by getExtras.
     */
    private static final String EXTRA_CASE_ID = "perm_case_id";
    private View mView;
    private ListView mPermissionsList;
    private PermissionsListAdapter mPermissionsListAdapter;
    private TextInputLayout mEmail;
    private Spinner mPermTypeSpinner;
    private Button mAddButton;
    private int mCaseId;
    private IActivityCallback mActivityCallback;
    private Handler mHandler;
    private View mFooterView;

    /**
     * Builds the extras the constructor reads; the email goes under Intent.EXTRA_TEXT only when
     * non-empty, so otherwise the field starts blank.
     */
    public static Bundle getExtras(int caseId, String email) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_CASE_ID, caseId);
        if (!TextUtils.isEmpty(email)) {
            extras.putString(Intent.EXTRA_TEXT, email);
        }
        return extras;
    }

    public static void show(Context context, IActivityCallback activityCallback, Bundle extras, Handler handler) {
        PermissionsAddEditDialog dialog = new PermissionsAddEditDialog(context, activityCallback, extras, handler);
        dialog.setTitle(R.string.share_case_label);
        dialog.show();
    }

    public PermissionsAddEditDialog(Context context, IActivityCallback activityCallback, Bundle extras, Handler handler) {
        super(context);
        mCaseId = extras.getInt(EXTRA_CASE_ID);
        mActivityCallback = activityCallback;
        mHandler = handler;
        mView = View.inflate(context, R.layout.permissions_add_edit, null);
        setCancelable(false);
        // The dialog is its own dismiss listener, so any dismissal, including the Close button,
        // reaches onDismiss and notifies mHandler.
        setOnDismissListener(this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.close_label), (DialogInterface.OnClickListener) null);
        setView(mView);
        mPermissionsListAdapter = PermissionsListAdapter.getAdapter(getContext(), this);
        mFooterView = View.inflate(getContext(), R.layout.progress, null);
        mPermissionsList = (ListView) mView.findViewById(R.id.permissionsList);
        // The progress footer is added before setAdapter and removed right after, which lets
        // loadPermissions add and remove it later; older ListView versions accept footers only
        // before the adapter is set.
        mPermissionsList.addFooterView(mFooterView);
        mPermissionsList.setAdapter(mPermissionsListAdapter);
        try {
            mPermissionsList.removeFooterView(mFooterView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mEmail = (TextInputLayout) mView.findViewById(R.id.email);
        mEmail.setHint(getContext().getString(R.string.enter_email_privileges_label));
        mEmail.getEditText().setOnKeyListener(onTextKeyListener);
        if (extras.containsKey(Intent.EXTRA_TEXT)) {
            mEmail.getEditText().setText(extras.getString(Intent.EXTRA_TEXT));
        }
        mPermTypeSpinner = (Spinner) mView.findViewById(R.id.permTypeSpinner);
        mPermTypeSpinner.setAdapter(getPermissionsTypeAdapter());
        mAddButton = (Button) mView.findViewById(R.id.addButton);
        mAddButton.setOnClickListener(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first load runs when the dialog is created and checks no email.
        loadPermissions(null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * checkEmail is null for a plain refresh; with an address, the reload also warns by toast when
     * that address is missing from the new list.
     */
    private void loadPermissions(final String checkEmail) {
        // The adapter's load flag stops overlapping loads; a call made while one is running is
        // dropped, including its email check.
        if (!mPermissionsListAdapter.isLoad()) {
            mPermissionsListAdapter.setLoad(true);
            mPermissionsList.addFooterView(mFooterView);
            // Created on the calling thread, so the adapter and footer are changed there rather
            // than on the worker.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        mPermissionsListAdapter.setLoad(false);
                        try {
                            mPermissionsList.removeFooterView(mFooterView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 0 means a non-empty list arrived, and only then are the items replaced.
                        // An empty result or a failed load sets a non-zero value and leaves the
                        // current items as they are.
                        if (msg.what == 0) {
                            mPermissionsListAdapter.clear();
                            mPermissionsListAdapter.addItems((List<UserInfo>) msg.obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            Utils.execute(new Runnable() {
                @Override
                public void run() {
                    // what stays 0 only when a non-empty list arrived; otherwise it carries a
                    // string resource id.
                    Message msg = new Message();
                    List<UserInfo> list = null;
                    try {
                        if (mActivityCallback != null)
                            list = mActivityCallback.getPermissionList(mCaseId, "case");
                        if ((list != null) && (!list.isEmpty())) {
                            msg.obj = list;
                            if ((checkEmail != null) && (!checkEmail(list, checkEmail))) {
                                if (mActivityCallback != null)
                                    mActivityCallback.showToast(R.string.err_send_invite);
                            }
                        } else {
                            msg.what = R.string.access_list_empty_label;
                        }
                    } catch (ServiceException e) {
                        e.printStackTrace();
                        // A service failure carries its own message id, used both as what and as a
                        // toast.
                        msg.what = e.getMessageId();
                        if (mActivityCallback != null) {
                            mActivityCallback.showToast(e.getMessageId());
                        }
                    }
                    handler.sendMessage(msg);
                }
            });
        }
    }

    public boolean checkEmail(List<UserInfo> list, String email) {
        boolean result = false;
        for (UserInfo userInfo : list) {
            if (userInfo.email.equalsIgnoreCase(email)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private EPermissionType getSelectedPermType() {
        // The spinner holds CaseSpinnerData from EPermissionType.toArray, whose value is the
        // permission type.
        return (EPermissionType) ((CaseSpinnerData) mPermTypeSpinner.getSelectedItem()).getValue();
    }

    private SpinnerAdapter getPermissionsTypeAdapter() {
        return new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                EPermissionType.toArray(getContext()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addButton:
                addPermission();
                break;
        }
    }

    public View.OnKeyListener onTextKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            // Only key-down Enter submits; returning true for it keeps that Enter from reaching
            // the field, while other keys pass through.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                addPermission();
                result = true;
            }
            return result;
        }
    };

    private void addPermission() {
        hideError();
        final String email = mEmail.getEditText().getText().toString().trim();
        if (!TextUtils.isEmpty(email) && (email.matches(".+\\@.+\\..+"))) {
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        // showError ignores 0; failures show under the field or as a toast.
                        showError(msg.what);
                        if (msg.what == 0) {
                            mEmail.getEditText().setText("");
                            // On success the field is cleared and the list reloaded with this
                            // email, so a missing entry afterwards raises the invite warning.
                            loadPermissions(email);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            if (mActivityCallback != null) {
                // The type is sent as its enum ordinal, and onEdit restores it as a spinner
                // position, so toArray has to list types in declaration order.
                mActivityCallback.setPermission(new String[]{email}, mCaseId, 0, 0, getSelectedPermType().ordinal(), handler);
            }
        } else {
            showError(R.string.err_email_is_invalid);
        }
    }

    private void showError(int resId) {
        if (resId != 0) {
            switch (resId) {
                // Only these two errors go under the email field, which also takes focus; any
                // other id becomes a toast.
                case R.string.err_invite_already_exist:
                case R.string.err_email_is_invalid:
                    TextInputLayout input = mEmail;
                    input.setError(getContext().getString(resId));
                    input.setErrorEnabled(true);
                    input.getEditText().requestFocus();
                    break;
                default:
                    if (mActivityCallback != null)
                        mActivityCallback.showToast(resId);
                    break;
            }
        }
    }

    private void hideError() {
        mEmail.setErrorEnabled(false);
    }

    @Override
    public void onRemove(BaseAdapter adapter, int pos) {
        // The row's user is read now and removed by object once the delete succeeds, so rows that
        // shift in the meantime do not change which entry goes.
        final UserInfo userInfo = mPermissionsListAdapter.getItem(pos);
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // 0 means the access was removed; a failed delete keeps the row, and its
                    // error is shown as a toast.
                    if (msg.what == 0) {
                        mPermissionsListAdapter.remove(userInfo);
                        mPermissionsListAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        if (mActivityCallback != null) {
            mActivityCallback.deletePermission(userInfo, handler);
        }
    }

    @Override
    public void onEdit(BaseAdapter adapter, int pos) {
        // The row's user and type come into the form; adding them again sends the changed type.
        UserInfo userInfo = mPermissionsListAdapter.getItem(pos);
        hideError();
        mEmail.getEditText().setText(userInfo.email);
        mPermTypeSpinner.setSelection(userInfo.permType.ordinal());
    }

    @Override
    public void onSend(BaseAdapter adapter, int pos) {
    }

    @Override
    public void onEmptyList() {

    }

}
