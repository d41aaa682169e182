/*
 * Drives the registration form. It checks the typed fields in a fixed order and marks the first
 * failing field with an error style and message. If every check passes, it locks the inputs,
 * replaces the button text with a progress spinner and hands a RegisterData plus a Handler to
 * AuthActivity.registerUser. The Handler's callback unlocks the form and routes its message code
 * through showError, which either highlights the matching field or falls back to a toast from the
 * activity. hideError resets every field, so each attempt starts from neutral styles, and a
 * password watcher keeps the show-password button in step with the password text.
 */
package com.galveno.aflatum.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galveno.aflatum.AuthActivity;
import com.galveno.aflatum.MyApplication;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.RegisterData;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.Utils;

@SuppressLint("NewApi")
public class AuthRegFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private EditText password;
	private EditText email;
	private EditText surname;
	private EditText firstName;
	private EditText phone;
	private EditText professionComment;
	/**
	 * Each error label sits under its own input, and showError picks the label and input as a pair
	 * by message id.
	 */
	private TextView emailError;
	private TextView passwordError;
	private TextView surnameError;
	private TextView firstNameError;
	private TextView phoneError;
	private TextView professionError;

	private View passRequirementLabel;
	/**
	 * Its tag holds a Boolean that is true while the password is shown as plain text; onClick
	 * flips it.
	 */
	private ImageButton showPassButton;
	private Spinner professionSpinner;

	private ProgressBar progress;
	private Button btnReg;
	private View siteOpenLabel, enterLabel;
	private View restorePassLabel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.auth_reg_v2, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		MyApplication.reportEvent("screen-registration");
		getActivity().setTitle(R.string.reg_label);

		email = (EditText) view.findViewById(R.id.email);
		emailError = (TextView) view.findViewById(R.id.emailError);
		password = (EditText) view.findViewById(R.id.password);
		password.addTextChangedListener(mTextWatcher);
		// The password requirement hint is visible only while the password field has focus.
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				passRequirementLabel.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			}
		});
		showPassButton = (ImageButton) view.findViewById(R.id.showPassButton);
		// Hidden until the password has text; mTextWatcher shows it on the first typed character.
		showPassButton.setVisibility(View.GONE);
		showPassButton.setOnClickListener(this);
		// Starts in the masked state, matching the default password transformation of the field.
		showPassButton.setTag(Boolean.valueOf(false));

		passRequirementLabel = view.findViewById(R.id.passRequirementLabel);
		passRequirementLabel.setVisibility(View.GONE);
		passwordError = (TextView) view.findViewById(R.id.passwordError);
		surname = (EditText) view.findViewById(R.id.surname);
		surnameError = (TextView) view.findViewById(R.id.surnameError);
		firstName = (EditText) view.findViewById(R.id.firstName);
		firstNameError = (TextView) view.findViewById(R.id.firstNameError);
		phone = (EditText) view.findViewById(R.id.phone);
		phoneError = (TextView) view.findViewById(R.id.phoneError);

		professionSpinner = (Spinner) view.findViewById(R.id.profession);
		// The adapter's item order must match EProfession's ordinals, because onItemSelected and
		// registerClick turn the spinner position straight into an enum value.
		professionSpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, RegisterData.EProfession.toArray(getActivity())));
		professionSpinner.setOnItemSelectedListener(this);
		professionComment = (EditText) view.findViewById(R.id.otherProfession);
		professionComment.setVisibility(View.GONE);
		professionError = (TextView) view.findViewById(R.id.professionError);

		progress = (ProgressBar) view.findViewById(R.id.progress);
		btnReg = (Button) view.findViewById(R.id.regBtn);
		btnReg.setOnClickListener(this);
		siteOpenLabel = view.findViewById(R.id.siteOpenLabel);
		siteOpenLabel.setOnClickListener(this);
		enterLabel = view.findViewById(R.id.enterLabel);
		enterLabel.setOnClickListener(this);
		restorePassLabel = view.findViewById(R.id.restorePassLabel);
		restorePassLabel.setOnClickListener(this);

		// Prefills the email when the caller passed one under auth_email.
		Bundle args = getArguments();
		if (args != null && args.containsKey("auth_email")) {
			email.setText(args.getString("auth_email"));
		}

		// Clears all error styling so every field starts with the default background.
		hideError();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Detaches the watcher that onViewCreated added to the password field.
		password.removeTextChangedListener(mTextWatcher);
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// / Click events
	// ////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the restore screen with whatever email is typed so far, passed under auth_email,
		// which AuthRestoreFragment reads to prefill its field.
		case R.id.restorePassLabel:
			((AuthActivity) getActivity()).startFragment(com.galveno.aflatum.AuthActivity.EAuthFragments.RESTORE, ((AuthActivity) getActivity()).getBundle("auth_email", email.getText().toString()));
			break;
		case R.id.showPassButton:
			// Flips the Boolean tag. True means plain text, so the transformation is removed and
			// the visibility-off icon is shown; false restores the masking.
			showPassButton.setTag(!((Boolean) showPassButton.getTag()));

			if ((Boolean) showPassButton.getTag()) {
				password.setTransformationMethod(null);
			} else {
				password.setTransformationMethod(new PasswordTransformationMethod());
			}
			showPassButton.setImageResource((Boolean) showPassButton.getTag() ? R.drawable.ic_action_visibility_off2 : R.drawable.ic_action_visibility2);
			password.setSelection(password.length()); // курсор в конец строки
			break;
		case R.id.regBtn:
			registerClick();
			break;
		case R.id.siteOpenLabel:
			// A failure to open the privacy link is only logged, so the form stays usable.
			try {
				NetworkUtils.openURL(getActivity(), Const.PRIVACY_URL, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.enterLabel:
			getActivity().onBackPressed();
			break;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// / Listeners
	// ////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Picking OTHER reveals the free-text profession field and focuses it with the keyboard.
		// Any other choice hides the field and the keyboard, and errors are cleared either way.
		if (position == RegisterData.EProfession.OTHER.ordinal()) {
			professionComment.setVisibility(View.VISIBLE);
			
			if (professionComment.requestFocus()) {
				Utils.showKeyboard(getActivity(), professionComment);
			}
		} else {
			professionComment.setVisibility(View.GONE);
			Utils.hideKeyboard(getActivity());
		}
		hideError();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Worked case: the first typed character makes showPassVisible VISIBLE while the
			// button is still GONE, so the button appears; deleting the last character hides it
			// again. Between those points the visibility check skips the style reset on every
			// keystroke.
			final int showPassVisible = password.getText().length() > 0 ? View.VISIBLE : View.GONE;

			// Any shown password error is cleared as soon as the password is edited; hideError
			// also resets all the other fields.
			if (passwordError.getVisibility() == View.VISIBLE) hideError();
			if (showPassButton.getVisibility() != showPassVisible) {
				setDefaultStyle(password);
				showPassButton.setVisibility(showPassVisible);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	// ////////////////////////////////////////////////////////////////////////////////
	// / Business logic
	// ////////////////////////////////////////////////////////////////////////////////
	private void registerClick() {
		// Wipes earlier errors and check marks before the fields are checked again.
		hideError();

		// Checks run in form order and stop at the first failure, so only one error shows at a
		// time. A field that passes gets the check icon, but the password never gets one and the
		// phone is not checked.
		RegisterData regData = new RegisterData();
		regData.email = email.getText().toString().trim();
		if (TextUtils.isEmpty(regData.email)) {
			showError(R.string.enter_email_label);
			return;
		}
		setSuccessStyle(email);

		regData.password = password.getText().toString();
		if (TextUtils.isEmpty(regData.password)) {
			showError(R.string.enter_password_label);
			return;
		}
		// The minimum length comes from an integer resource; with a minimum of 6, for example, a
		// 5-character password fails here.
		if (regData.password.length() < getActivity().getResources().getInteger(R.integer.password_min_length)) {
			showError(R.string.err_short_password_label);
			return;
		}

		regData.surname = surname.getText().toString().trim();
		if (TextUtils.isEmpty(regData.surname)) {
			showError(R.string.err_surname_is_invalid);
			return;
		}
		setSuccessStyle(surname);

		regData.name = firstName.getText().toString().trim();
		if (TextUtils.isEmpty(regData.name)) {
			showError(R.string.err_firstname_is_invalid);
			return;
		}
		setSuccessStyle(firstName);

		regData.phone = phone.getText().toString().trim();

		// The spinner position maps straight to an enum value, and NONE means no real profession
		// was chosen.
		regData.profession = RegisterData.EProfession.get(professionSpinner.getSelectedItemPosition());
		if (regData.profession == RegisterData.EProfession.NONE) {
			showError(R.string.choise_professon_label);
			return;
		}
		// The comment is read for every profession, but only OTHER requires it to be non-empty.
		regData.professionComment = professionComment.getText().toString().trim();
		if (regData.profession == RegisterData.EProfession.OTHER && TextUtils.isEmpty(regData.professionComment)) {
			showError(R.string.enter_professon_label);
			return;
		}

		// Created on the UI thread, so its callback runs there and may touch the views. Whatever
		// code arrives in msg.what goes through showError, which maps field codes to their inputs
		// and shows the rest as a toast.
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					email.setEnabled(true);
					password.setEnabled(true);
					surname.setEnabled(true);
					firstName.setEnabled(true);
					phone.setEnabled(true);

					btnReg.setText(R.string.reg_done_label);
					btnReg.setEnabled(true);
					progress.setVisibility(View.INVISIBLE);

					showError(msg.what);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		// The form stays locked until the Handler fires, and only its callback unlocks it.
		email.setEnabled(false);
		password.setEnabled(false);
		surname.setEnabled(false);
		firstName.setEnabled(false);
		phone.setEnabled(false);

		btnReg.setText("");
		btnReg.setEnabled(false);
		progress.setVisibility(View.VISIBLE);

		((AuthActivity) getActivity()).registerUser(regData, handler);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// / Errors
	// ////////////////////////////////////////////////////////////////////////////////
	private void showError(int msgId) {
		// Logged on every call, including codes that arrive through the registration Handler.
		MyApplication.reportEvent("button-registration-false");

		TextView error = null;
		View input = null;

		// Maps each message id to its error label and input. Ids not listed here are shown as a
		// toast and leave the field styles untouched.
		switch (msgId) {
		case R.string.err_user_already_exist:
		case R.string.err_email_is_invalid:
		case R.string.enter_email_label:
			error = emailError;
			input = email;
			break;
		case R.string.err_simple_password:
		case R.string.enter_password_label:
		case R.string.err_short_password_label:
			error = passwordError;
			input = password;
			// Hides the eye button; the next keystroke in the password brings it back through
			// mTextWatcher.
			showPassButton.setVisibility(View.GONE);
			break;
		case R.string.choise_professon_label:
			error = professionError;
			input = professionSpinner;
			break;
		case R.string.enter_professon_label:
			error = professionError;
			input = professionComment;
			break;
		case R.string.password_dont_match_label:
		case R.string.pin_code_short_label:
			break;
		case R.string.err_surname_is_invalid:
			error = surnameError;
			input = surname;
			break;
		case R.string.err_firstname_is_invalid:
			error = firstNameError;
			input = firstName;
			break;
		default:
			((AuthActivity) getActivity()).showToast(msgId);
			return; // return from method
		}

		setErrorStyle(input);

		error.setText(msgId);
		error.setVisibility(View.VISIBLE);

		// Only text inputs take focus and the keyboard; the spinner just gets the error
		// background.
		if (input instanceof EditText && input.requestFocus()) {
			Utils.showKeyboard(getActivity(), input);
		}
	}

	/**
	 * Resets every input, including the spinner and the profession comment, to the default style
	 * and hides all error labels. This also removes check icons left by an earlier attempt.
	 */
	private void hideError() {
		setDefaultStyle(email);
		emailError.setVisibility(View.GONE);

		setDefaultStyle(password);
		passwordError.setVisibility(View.GONE);

		setDefaultStyle(surname);
		surnameError.setVisibility(View.GONE);

		setDefaultStyle(firstName);
		firstNameError.setVisibility(View.GONE);

		setDefaultStyle(phone);
		phoneError.setVisibility(View.GONE);

		setDefaultStyle(professionSpinner);
		setDefaultStyle(professionComment);
		professionError.setVisibility(View.GONE);
	}

	/**
	 * An EditText gets the error icon on its right, and any view gets the error background.
	 */
	private void setErrorStyle(View input) {
		if (input instanceof EditText) {
			((EditText) input).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.error, 0);
		}
		input.setBackgroundResource(R.drawable.auth_err_input_bkgd);
	}

	private void setDefaultStyle(View input) {
		if (input instanceof EditText) {
			((EditText) input).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		input.setBackgroundResource(R.drawable.auth_input_bkgd);
	}

	/**
	 * Marks a field that passed its check with a check icon on the normal background.
	 */
	private void setSuccessStyle(EditText input) {
		input.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);
		input.setBackgroundResource(R.drawable.auth_input_bkgd);
	}
}
