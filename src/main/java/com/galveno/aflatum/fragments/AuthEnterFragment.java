/*
 * Drives the email-and-password sign-in screen: it checks the two fields locally, then hands them
 * to the hosting AuthActivity's signIn together with a Handler. While the request runs, the
 * inputs, links and button are disabled and a progress bar is shown. The Handler's callback
 * restores them and shows the string resource carried in msg.what, where 0 shows nothing.
 * showError always calls hideError first, so only one error is visible at a time. The register and
 * restore links pass the typed email on to the next screen.
 */
package com.galveno.aflatum.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galveno.aflatum.AuthActivity;
import com.galveno.aflatum.MyApplication;
import com.galveno.aflatum.R;

import ru.pelvomex.utils.Utils;

@SuppressLint("NewApi")
public class AuthEnterFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView emailError;
    private TextView emailPassError;
    private EditText password;
    private EditText email;
    private CheckBox showPassCheckBox;
    private Button btnEnter;
    private View btnReg;
    private View restorePass;
    private ProgressBar progress;

    /**
     * Set on both text fields so Enter submits the form; it reacts only to ACTION_DOWN, so one
     * press does not also submit on key-up, and it returns true to consume the key.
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
        return inflater.inflate(R.layout.auth_enter_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyApplication.reportEvent("screen-login");
        getActivity().setTitle(R.string.auth_label);

        email = (EditText) view.findViewById(R.id.email);
        email.setOnKeyListener(onTextKeyListener);

        password = (EditText) view.findViewById(R.id.password);
        password.setOnKeyListener(onTextKeyListener);

        emailError = (TextView) view.findViewById(R.id.emailError);
        emailError.setVisibility(View.GONE);

        emailPassError = (TextView) view.findViewById(R.id.emailPassError);
        emailPassError.setVisibility(View.GONE);

        showPassCheckBox = (CheckBox) view.findViewById(R.id.showPassCheckBox);
        showPassCheckBox.setOnCheckedChangeListener(this);

        btnReg = view.findViewById(R.id.regLabel);
        btnReg.setOnClickListener(this);

        btnEnter = (Button) view.findViewById(R.id.enterBtn);
        btnEnter.setOnClickListener(this);

        restorePass = view.findViewById(R.id.restorePassLabel);
        restorePass.setOnClickListener(this);

        progress = (ProgressBar) view.findViewById(R.id.progress);
        // An email passed under "auth_email" prefills the field and moves focus straight to the
        // password.
        Bundle data = getArguments();
        if (data != null && data.containsKey("auth_email")) {
            email.setText(data.getString("auth_email"));
            password.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enterBtn:
                enterClick();
                break;
            // Both links pass the current email text, untrimmed, through the activity's getBundle
            // so the next screen can reuse it.
            case R.id.regLabel:
                ((AuthActivity) getActivity()).startFragment(AuthActivity.EAuthFragments.REGISTER,
                        ((AuthActivity) getActivity()).getBundle("auth_email", email.getText().toString()));
                break;
            case R.id.restorePassLabel:
                ((AuthActivity) getActivity()).startFragment(AuthActivity.EAuthFragments.RESTORE,
                        ((AuthActivity) getActivity()).getBundle("auth_email", email.getText().toString()));
                break;
            default: ;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.showPassCheckBox:
                if (isChecked) {
                    // A null transformation shows the password as plain text; the setSelection
                    // below keeps the cursor at the end after the switch.
                    password.setTransformationMethod(null);
                }
                else {
                    password.setTransformationMethod(new PasswordTransformationMethod());
                }
                password.setSelection(password.length());
                break;
            default: ;
        }
    }

    public void enterClick() {
        hideError();

        // Only the login is trimmed, so spaces around the password are sent as typed. The email is
        // checked first, so if both fields are empty, only the email error shows.
        String login = email.getText().toString().trim();
        if (TextUtils.isEmpty(login)) {
            showError(R.string.enter_email_label);
            return;
        }

        String pass = password.getText().toString();
        if (TextUtils.isEmpty(pass)) {
            showError(R.string.enter_password_label);
            return;
        }

        // The Handler is built here on the UI thread, so its callback runs there and can update
        // the views. The callback passes msg.what to showError, and any exception while restoring
        // the views is printed rather than thrown.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    email.setEnabled(true);
                    password.setEnabled(true);
                    btnReg.setEnabled(true);
                    btnEnter.setText(R.string.enter_label);
                    btnEnter.setEnabled(true);
                    progress.setVisibility(View.INVISIBLE);
                    restorePass.setEnabled(true);

                    showError(msg.what);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // The controls are locked before signIn is called, so another tap or Enter press cannot
        // start a second sign-in until the Handler's callback re-enables them.
        email.setEnabled(false);
        password.setEnabled(false);
        btnReg.setEnabled(false);
        btnEnter.setText("");
        btnEnter.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        restorePass.setEnabled(false);

        ((AuthActivity)getActivity()).signIn(login, pass, handler);
    }

    /**
     * Maps an error string to a field. Email errors go under the email field, while the password
     * error and any other code use the shared emailPassError text. For example,
     * enter_password_label gives activeEdit = password and activeError = emailPassError.
     */
    private void showError(int errorRes) {
        hideError();

        if (errorRes == 0) {
            return;
        }

        EditText activeEdit = null;
        TextView activeError = null;

        switch (errorRes) {
            case R.string.enter_email_label:
            case R.string.err_email_is_invalid:
                activeError = emailError;
                activeEdit = email;
                activeEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email, 0, R.drawable.error, 0);
                break;
            case R.string.enter_password_label:
                activeEdit = password;
                activeEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, R.drawable.error, 0);
            // With no break above it, the password case falls through and also gets emailPassError
            // as its text view.
            default:
                activeError = emailPassError;
        }

        activeError.setText(errorRes);
        activeError.setVisibility(View.VISIBLE);
        // Other errors (e.g. from the server) have no input field to highlight
        if (activeEdit != null) {
            activeEdit.setBackgroundResource(R.drawable.auth_err_input_bkgd);
            // The keyboard opens only if focus actually moved to the field.
            if (activeEdit.requestFocus()) {
                Utils.showKeyboard(getActivity(), activeEdit);
            }
        }
    }

    /**
     * Resets both fields to the normal background with only their left icon, which removes the
     * right error icon, and hides both error texts.
     */
    private void hideError() {
        email.setBackgroundResource(R.drawable.auth_input_bkgd);
        email.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email, 0, 0, 0);
        emailError.setVisibility(View.GONE);

        password.setBackgroundResource(R.drawable.auth_input_bkgd);
        password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, 0, 0);
        emailPassError.setVisibility(View.GONE);
    }
}
