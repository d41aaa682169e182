/*
 * Sends a password-restore request for one email. restoreClick rejects a blank field, then locks
 * the input, swaps the button text for a progress spinner and passes the trimmed login and a
 * Handler to AuthActivity.restorePass. The Handler's callback unlocks the form and shows msg.what
 * as an error when it is positive, or hides the error otherwise. Pressing Enter in the field takes
 * the same path as the button.
 */
package com.galveno.aflatum.fragments;

import android.annotation.SuppressLint;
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
import com.galveno.aflatum.MyApplication;
import com.galveno.aflatum.R;

@SuppressLint("NewApi")
public class AuthRestoreFragment extends Fragment {
	private TextView emailError;
	private EditText email;
	private ProgressBar progress;
	private Button btnRestore;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.auth_restore_v2, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        MyApplication.reportEvent("screen-passrecovery");
        getActivity().setTitle(R.string.restore_pass_label);

		email = (EditText) view.findViewById(R.id.email);
		email.setOnKeyListener(onTextKeyListener);
		emailError = (TextView) view.findViewById(R.id.emailError);
		emailError.setVisibility(View.GONE);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		btnRestore = (Button) view.findViewById(R.id.restoreBtn);
		btnRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreClick();
			}
		});

		// Prefills the email when the caller passed one under auth_email, as the registration
		// screen does.
		Bundle args = getArguments();
		if (args != null && args.containsKey("auth_email")) {
			email.setText(args.getString("auth_email"));
		}
	}

	public View.OnKeyListener onTextKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			// Only the key-down of Enter submits and is consumed; other keys, and the matching
			// key-up, fall through to the field.
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				restoreClick();
				result = true;
			}
			return result;
		}
	};
	
	private void restoreClick() {
		String login = email.getText().toString().trim();
		// A blank or whitespace-only email is rejected locally, without a request.
		if (TextUtils.isEmpty(login)) {
			showError(R.string.enter_email_label);
			return;
		}

		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					email.setEnabled(true);
					btnRestore.setText(R.string.restore_label);
					btnRestore.setEnabled(true);
					progress.setVisibility(View.INVISIBLE);
					// A code above zero is treated as a string resource to display; zero or less,
					// or a null message, clears the error instead.
					if (msg != null && msg.what > 0) {
						showError(msg.what);
					} else {
						hideError();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		email.setEnabled(false);
		btnRestore.setText("");
		btnRestore.setEnabled(false);
		progress.setVisibility(View.VISIBLE);
		((AuthActivity) getActivity()).restorePass(login, handler);
	}

	private void showError(int msgId) {
        emailError.setText(msgId);
        emailError.setVisibility(View.VISIBLE);
	}

	private void hideError() {
        emailError.setVisibility(View.GONE);
	}
}
