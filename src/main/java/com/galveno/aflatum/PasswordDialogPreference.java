/*
 * Provides a settings dialog that changes the account password on the server. onBindDialogView
 * keeps references to the three input fields, and showDialog routes the positive button to
 * changePassword. changePassword validates the input, then calls Connector.users_passChange in a
 * task run through Utils.execute. The task reports back through a Handler with 0 on success or the
 * exception's message id. The handler shows a toast, resets fields and dismisses the dialogs.
 */
package com.galveno.aflatum;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.ServiceException;

import ru.pelvomex.utils.Utils;

public class PasswordDialogPreference extends DialogPreference {
    private EditText mCurrentPassword;
    private EditText mNewPassword;
    private EditText mRepeatPassword;

    public PasswordDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mCurrentPassword = (EditText) view.findViewById(R.id.currentPassword);
        mNewPassword = (EditText) view.findViewById(R.id.newPassword);
        mRepeatPassword = (EditText) view.findViewById(R.id.repeatPassword);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // The listener is replaced after super.showDialog has built the dialog, so a click skips
        // the dialog's own button handling. The dialog therefore stays open when validation or the
        // request fails and is closed only on the success path.
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        // Checks run in this order, each stopping at the first failure with a toast and focus on
        // the field at fault: current password present, new password present and at least
        // password_min_length characters, repeat present and equal to the new one. All values are
        // trimmed first. Example: with a minimum of 6, a new password "abc" shows the
        // short-password toast and clears both new fields.
        final String password = mCurrentPassword.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showToast(R.string.err_current_password_incorrect);
            mCurrentPassword.requestFocus();
            return;
        }
        final String newPassword = mNewPassword.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            showToast(R.string.enter_new_password_label);
            mNewPassword.requestFocus();
            return;
        }
        if (newPassword.length() < getContext().getResources().getInteger
                (R.integer.password_min_length)) {
            showToast(R.string.err_short_password_label);
            mNewPassword.setText("");
            mRepeatPassword.setText("");
            mNewPassword.requestFocus();
            return;
        }
        String repeatPassword = mRepeatPassword.getText().toString().trim();
        if (TextUtils.isEmpty(repeatPassword)) {
            showToast(R.string.repeat_new_password_label);
            mRepeatPassword.requestFocus();
            return;
        }
        if (!newPassword.contentEquals(repeatPassword)) {
            showToast(R.string.err_password_dont_match);
            mNewPassword.setText("");
            mRepeatPassword.setText("");
            mNewPassword.requestFocus();
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog
                .show(getDialog().getContext(),
                        getContext().getString(R.string.changing_password_label),
                        getContext().getString(R.string.please_wait_label), true, false);
        // Bound to the thread that ran changePassword, which is the main thread when the button
        // triggers it. A positive what is an error string id: the incorrect-current-password error
        // clears the current field, and any other error clears both new fields. Zero means
        // success.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (msg.what > 0) {
                        showToast(msg.what);
                        if (msg.what == R.string.err_current_password_incorrect) {
                            mCurrentPassword.setText("");
                            mCurrentPassword.requestFocus();
                        } else {
                            mNewPassword.setText("");
                            mRepeatPassword.setText("");
                            mNewPassword.requestFocus();
                        }
                    } else {
                        showToast(R.string.password_successfully_changed_label);
                        getDialog().dismiss();
                    }
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        Utils.execute(new Runnable() {
            @Override
            public void run() {
                // msgErr stays 0 unless users_passChange throws a ServiceException, whose message
                // id is then sent instead.
                Connector connector = new Connector(getDialog().getOwnerActivity());
                String token = DataStore.loadToken(getContext());
                int msgErr = 0;
                try {
                    connector.users_passChange(token, password, newPassword);
                } catch (ServiceException e) {
                    e.printStackTrace();
                    msgErr = e.getMessageId();
                }
                handler.sendEmptyMessage(msgErr);
            }
        });
    }

    private void showToast(int msg) {
        // Long toast placed at the top of the screen, shifted 30 pixels down.
        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 30);
        toast.show();
    }
}
