/*
 * Provides a settings dialog that sets, changes or removes a PIN on the server. The mode is held
 * in mIsNewPin: true sets a new PIN and asks for a confirmation, false removes the PIN and shows
 * only the current field, and null, when the dialog opens without the newPin key, changes it.
 * checkPinCode validates lengths and the confirmation, then runs the server calls in a task
 * through Utils.execute. That task also stores the new PIN, or null, under PREF_CHANGE_PIN_CODE
 * via SettingsActivity.savePref. It replies through a local Handler, which on success notifies the
 * caller's handler with -1 and dismisses the dialog.
 */
package com.galveno.aflatum;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.ServiceException;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelvomex.utils.Utils;

public class PinCodeDialogPreference extends DialogPreference {
    private static final String EXTRA_VIEW_TYPE_NEW_PIN = "newPin";

    private EditText mCurPinCode;
    private EditText mNewPinCode;
    private AtomicBoolean mIsNewPin;
    /**
     * Caller's handler, set only by showDialog(boolean, Handler); it receives -1 after a
     * successful set, change or remove.
     */
    private Handler mHandler;

    public PinCodeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mCurPinCode = (EditText) view.findViewById(R.id.currentPinCode);
        mNewPinCode = (EditText) view.findViewById(R.id.newPinCode);
    }

    /**
     * Passes the mode inside the state bundle, which showDialog(Bundle) reads back.
     */
    public void showDialog(boolean isNewPin, Handler handler) {
        mHandler = handler;
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_VIEW_TYPE_NEW_PIN, isNewPin);
        showDialog(args);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Reset on every opening so a mode from an earlier call does not carry over. The second
        // field is made visible again for the same reason, since remove mode hides it. In set
        // mode, the first field asks for the new PIN and the second for its confirmation.
        mIsNewPin = null;
        if (state != null && state.containsKey(EXTRA_VIEW_TYPE_NEW_PIN))
            mIsNewPin = new AtomicBoolean(state.getBoolean(EXTRA_VIEW_TYPE_NEW_PIN, false));
        mNewPinCode.setVisibility(View.VISIBLE);
        if (mIsNewPin != null) {
            if (mIsNewPin.get())
                mCurPinCode.setHint(R.string.enter_new_pin_code_label);
            if (mIsNewPin.get())
                mNewPinCode.setHint(R.string.enter_confirm_pin_code_label);
            else
                mNewPinCode.setVisibility(View.GONE);
        }
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPinCode();
            }
        });
    }

    private void checkPinCode() {
        int pinCodeLength = getContext().getResources().getInteger(R.integer.pin_code_length);
        // A minimum length from pin_code_length is enforced, and in set mode the two fields must
        // match. The length is checked on the untrimmed text, while the trimmed text is sent.
        if (mCurPinCode.getText().length() < pinCodeLength) {
            showToast(R.string.pin_code_short_label);
            return;
        }
        // The second field is checked only while visible, that is in set and change modes.
        if (mNewPinCode.getVisibility() == View.VISIBLE) {
            mNewPinCode.requestFocus();
            if (mNewPinCode.getText().length() < pinCodeLength) {
                showToast(R.string.pin_code_short_label);
                return;
            }
            // In change mode the fields hold the old and the new PIN, so no comparison is made.
            if (mIsNewPin != null && mIsNewPin.get() && !mNewPinCode.getText().toString().trim()
                    .equals(mCurPinCode.getText().toString().trim())) {
                showToast(R.string.pin_codes_dont_match_label);
                return;
            }
        }

        final ProgressDialog progressDialog = ProgressDialog
                .show(getDialog().getContext(),
                        getContext().getString(R.string.changing_pin_code_label),
                        getContext().getString(R.string.please_wait_label), true, false);
        // Only the three success labels notify the caller and dismiss the dialog. Any other
        // positive id is shown as an error toast and the dialog stays open. A what of 0 shows
        // nothing and only closes the progress dialog.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (msg != null && msg.what > 0) {
                        showToast(msg.what);
                        if (msg.what == R.string.set_pref_pin_code_label ||
                                msg.what == R.string.change_pref_pin_code_label ||
                                msg.what == R.string.remove_pref_pin_code_label) {
                            if (mHandler != null) mHandler.sendEmptyMessage(-1);
                            getDialog().dismiss();
                        }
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
                // Stays 0 when the PIN check or a server call returns false without throwing; a
                // ServiceException replaces it with its message id.
                int msgErr = 0;
                Connector connector = new Connector(getDialog().getOwnerActivity());
                String token = DataStore.loadToken(getContext());
                try {
                    String curPinCode = mCurPinCode.getText().toString().trim();
                    // In set mode this is the confirmation, equal to curPinCode after the checks
                    // in checkPinCode; in change mode it is the new PIN.
                    String newPinCode = mNewPinCode.getText().toString().trim();
                    boolean isCorrectPin = true;
                    // The current PIN is verified on the server unless a new PIN is being set
                    if (mIsNewPin == null ||
                            (mIsNewPin != null && !mIsNewPin.get()))
                        isCorrectPin = connector.users_checkPin(token, curPinCode,
                                Utils.getUniqueDeviceID(getContext()), Const.getDeviceInfo());
                    // Remove mode (false) calls users_setBlockScreen(false), and on success
                    // reports the remove label and stores null. Set and change modes call
                    // users_setPin and store the new PIN once it returns true. Set mode then turns
                    // blocking on and reports the set label only if that succeeds, while change
                    // mode reports the change label. Example: in set mode with users_setPin true
                    // and users_setBlockScreen false, the PIN is saved but msgErr stays 0.
                    if (isCorrectPin) {
                        boolean isBlockScreen;
                        if (mIsNewPin != null && !mIsNewPin.get()) {
                            isBlockScreen = connector.users_setBlockScreen(token, false);
                            if (isBlockScreen) {
                                msgErr = R.string.remove_pref_pin_code_label;
                                SettingsActivity.savePref(getContext(),
                                        "PREF_CHANGE_PIN_CODE", null);
                            }
                        } else if (connector.users_setPin(token, newPinCode)) {
                            if (mIsNewPin != null && mIsNewPin.get()) {
                                isBlockScreen = connector.users_setBlockScreen(token, true);
                                if (isBlockScreen) msgErr = R.string.set_pref_pin_code_label;
                            } else msgErr = R.string.change_pref_pin_code_label;
                            SettingsActivity.savePref(getContext(),
                                    "PREF_CHANGE_PIN_CODE", newPinCode);
                        }
                    }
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
