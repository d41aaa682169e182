/*
 * Handles the second sign-in step, where a PIN code is entered for the token given in the
 * "auth_token" argument. A code of valid length goes to AuthActivity.checkPinCode, and the resend
 * link calls sendPinCodeToEmail. Both calls pass a Handler from getHandler, and creating it locks
 * the screen until the reply arrives. A positive msg.what in the reply is shown as an error
 * string; otherwise the error is cleared. The other-account link returns to the email sign-in
 * screen.
 */
package com.galveno.aflatum.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galveno.aflatum.AuthActivity;
import com.galveno.aflatum.R;

import ru.pelvomex.utils.Utils;

public class AuthEnterPinFragment extends Fragment {
    private EditText pinCode;
    private Button btnEnter;
    private TextView pinCodeError;
    private ProgressBar progress;
    private View sendPinCode;
    private View signInOtherAccountLabel;

    private String token;

    /**
     * Enter on the PIN field submits on key-down only and consumes the key.
     */
    public View.OnKeyListener onTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                enterClick();
                return true;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auth_enter_pin_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.auth_pin_code_label);

        pinCode = (EditText) view.findViewById(R.id.pinCode);
        pinCode.setOnKeyListener(onTextKeyListener);

        pinCodeError = (TextView) view.findViewById(R.id.pinCodeError);
        pinCodeError.setVisibility(View.GONE);

        btnEnter = (Button) view.findViewById(R.id.enterBtn);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterClick();
            }
        });

        progress = (ProgressBar) view.findViewById(R.id.progress);

        sendPinCode = view.findViewById(R.id.sendPinCodeLabel);
        sendPinCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity) getActivity()).sendPinCodeToEmail(token, getHandler());
            }
        });

        signInOtherAccountLabel = view.findViewById(R.id.signInOtherAccountLabel);
        signInOtherAccountLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity) getActivity()).startEnterFragment();
            }
        });

        Bundle data = getArguments();
        // token stays null if no "auth_token" argument was given, and it is passed as is to both
        // activity calls.
        if (data != null && data.containsKey("auth_token")) {
            token = data.getString("auth_token");
        }
    }

    private void enterClick() {
        // The minimum comes from the pin_code_length integer resource. With a length of 4, "" and
        // "123" show pin_code_short_label, while "1234" and "12345" are both sent, because longer
        // codes are not rejected here.
        String pinCodeText = pinCode.getText().toString();
        if (TextUtils.isEmpty(pinCodeText) ||
                pinCodeText.length() > 0 &&
                pinCodeText.length() < getActivity().getResources().getInteger(R.integer.pin_code_length)) {
            showError(R.string.pin_code_short_label);
        }
        else {
            ((AuthActivity) getActivity()).checkPinCode(token, pinCodeText, getHandler());
        }
    }

    /**
     * Besides building the Handler, this disables the PIN field, button and links and shows the
     * progress bar. It must therefore be called only when a request is really sent, since only the
     * callback unlocks the screen again.
     */
    private Handler getHandler() {
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    pinCode.setEnabled(true);
                    btnEnter.setText(R.string.enter_label);
                    btnEnter.setEnabled(true);
                    progress.setVisibility(View.INVISIBLE);
                    sendPinCode.setEnabled(true);
                    signInOtherAccountLabel.setEnabled(true);

                    // A null message, or a what of 0 or less, counts as success and clears any
                    // error shown.
                    if (msg != null && msg.what > 0) {
                        showError(msg.what);
                    }
                    else {
                        hideError();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        pinCode.setEnabled(false);
        btnEnter.setText("");
        btnEnter.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        sendPinCode.setEnabled(false);
        signInOtherAccountLabel.setEnabled(false);

        return handler;
    }

    /**
     * Overwrites any earlier error text and puts the error icon at the right of the field; the
     * keyboard opens only when the field takes focus.
     */
    private void showError(int errorRes) {
        pinCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.error, 0);
        pinCode.setBackgroundResource(R.drawable.auth_err_input_bkgd);
        pinCodeError.setText(errorRes);
        pinCodeError.setVisibility(View.VISIBLE);

        if (pinCode.requestFocus()) {
            Utils.showKeyboard(getActivity(), pinCode);
        }
    }

    /**
     * Removes all compound drawables and restores the normal background.
     */
    private void hideError() {
        pinCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        pinCode.setBackgroundResource(R.drawable.auth_input_bkgd);
        pinCodeError.setVisibility(View.GONE);
    }
}
