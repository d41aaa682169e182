/*
 * Handles the SMS-code step. The typed code is checked through AuthActivity.checkSmsCode together
 * with the token from the arguments, and a new code can be requested through getSmsCode once a
 * countdown runs out. A java.util.Timer decrements timerValue once a second on a background
 * thread, and updateUi posts the label change to the UI thread; when the value drops below zero,
 * the repeat link replaces the countdown label. Both requests lock the input and button until
 * their Handler fires, then pass msg.what to showError, where zero only clears the error.
 */
package com.galveno.aflatum.fragments;

import android.app.Activity;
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

import java.util.Timer;
import java.util.TimerTask;

import ru.pelvomex.utils.Utils;

public class AuthSmsCodeFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {
	/**
	 * Token read from the auth_token argument and sent with both the code check and the resend
	 * request; it stays null if the argument is missing.
	 */
	private String mToken;

	private TextView smsCodeError;
	private EditText smsCode;
	private ProgressBar progress;
	private Button enterBtn;
	private View signInOtherAccount;
	private View repeat;
	private TextView timerLabel;
	/**
	 * Seconds left in the countdown, written by the timer thread and read by the UI-thread
	 * runnable in updateUi.
	 */
	private int timerValue;

	/**
	 * Created once and reused by each initTimer call, then cancelled in onDestroy.
	 */
	private Timer mTimer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.auth_sms_v2, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		smsCode = (EditText) view.findViewById(R.id.smsCode);
		smsCode.setOnKeyListener(this);
		smsCodeError = (TextView) view.findViewById(R.id.smsCodeError);
		smsCodeError.setVisibility(View.GONE);
		progress = (ProgressBar) view.findViewById(R.id.progress);

		enterBtn = (Button) view.findViewById(R.id.enterBtn);
		enterBtn.setOnClickListener(this);
		repeat = view.findViewById(R.id.repeatLabel);
		repeat.setOnClickListener(this);
		timerLabel = (TextView) view.findViewById(R.id.timer);
		signInOtherAccount = view.findViewById(R.id.signInOtherAccountLabel);
		signInOtherAccount.setOnClickListener(this);

		Bundle args = getArguments();
		if (args != null && args.containsKey("auth_token")) {
			this.mToken = args.getString("auth_token");
		}

		initTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the timer thread so no task posts updates to the views after the fragment is
		// destroyed.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// /// Timer
	// ///////////////////////////////////////////////////////////////////////////////////
	private void initTimer() {
		// Shows the countdown instead of the repeat link for a fresh period.
		repeat.setVisibility(View.GONE);
		timerLabel.setVisibility(View.VISIBLE);
		timerValue = getResources().getInteger(R.integer.timer_start);

		// Keeps a single Timer. The repeat link only appears once timerValue is below zero, and
		// the previous task cancels itself in that same run, so a resend adds one new task.
		if (mTimer == null) mTimer = new Timer();
		// The first run has zero delay and decrements at once. With timer_start at 3, the label
		// shows 0:02, 0:01 and 0:00 a second apart; at -1 the repeat link appears and the task
		// cancels itself.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerValue--;

				updateUi();

				if (timerValue < 0) this.cancel();
			}
		}, 0, 1000);
	}

	private void updateUi() {
		Activity activity = getActivity();
		// Skips the update when the fragment is detached or its activity is finishing, since the
		// timer thread can outlive the screen.
		if (activity != null && !activity.isFinishing()) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (timerValue >= 0) {
						// Pads single digits, so 7 becomes 0:07 and 42 becomes 0:42.
						timerLabel.setText((timerValue < 10 ? "0:0" : "0:") + String.valueOf(timerValue));
					} else {
						repeat.setVisibility(View.VISIBLE);
						timerLabel.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// / Events
	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the key-down of Enter submits and is consumed; other keys pass through to the
		// field.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			enterClick();
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enterBtn:
			enterClick();
			break;
		case R.id.signInOtherAccountLabel:
			getActivity().onBackPressed();
			break;
		case R.id.repeatLabel:
			repeatClick();
			break;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// / Business logic
	// ////////////////////////////////////////////////////////////////////////////////////
	private void enterClick() {
		// The code is sent untrimmed, and only an empty field is rejected locally.
		String code = smsCode.getText().toString();
		if (TextUtils.isEmpty(code)) {
			showError(R.string.enter_code_sms_label);
			return;
		}

		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					smsCode.setEnabled(true);
					enterBtn.setText(R.string.enter_label);
					enterBtn.setEnabled(true);
					progress.setVisibility(View.INVISIBLE);
					signInOtherAccount.setEnabled(true);
					showError(msg.what);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		smsCode.setEnabled(false);
		enterBtn.setText("");
		enterBtn.setEnabled(false);
		progress.setVisibility(View.VISIBLE);
		signInOtherAccount.setEnabled(false);
		((AuthActivity) getActivity()).checkSmsCode(mToken, code, handler);
	}

	private void repeatClick() {
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					// Zero means the resend succeeded, so the countdown restarts. Any other code
					// leaves the repeat link visible and is shown as an error.
					if (msg.what == 0) {
						initTimer();
					}
					smsCode.setEnabled(true);
					enterBtn.setText(R.string.enter_label);
					enterBtn.setEnabled(true);
					progress.setVisibility(View.INVISIBLE);
					signInOtherAccount.setEnabled(true);
					showError(msg.what);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		// Locks the form the same way enterClick does while the resend request is pending.
		smsCode.setEnabled(false);
		enterBtn.setText("");
		enterBtn.setEnabled(false);
		progress.setVisibility(View.VISIBLE);
		signInOtherAccount.setEnabled(false);
		((AuthActivity) getActivity()).getSmsCode(mToken, handler);
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// / Errors
	// ////////////////////////////////////////////////////////////////////////////////////
	private void showError(int msgId) {
		// Always clears the error first, so a zero code leaves the field in its normal state.
		hideError();

		if (msgId != 0) {
			smsCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.error, 0);
			smsCode.setBackgroundResource(R.drawable.auth_err_input_bkgd);

			smsCodeError.setText(msgId);
			smsCodeError.setVisibility(View.VISIBLE);
			if (smsCode.requestFocus()) {
				Utils.showKeyboard(getActivity(), smsCode);
			}
		}
	}

	private void hideError() {
		smsCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		smsCode.setBackgroundResource(R.drawable.auth_input_bkgd);
		smsCodeError.setVisibility(View.GONE);
	}
}
