package com.galveno.aflatum.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galveno.aflatum.AuthActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.Const;

import ru.pelvomex.utils.Utils;

/**
 * Shown when the server refuses sign-in from this device (code 10012). It offers a mail to
 * support, with the account e-mail and the device in the text, and a way back to sign-in.
 */
@SuppressLint("NewApi")
public class AuthSupportFragment extends Fragment implements View.OnClickListener {
	private String mEmail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.auth_support, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getActivity().setTitle(R.string.auth_support_title);

		view.findViewById(R.id.writeBtn).setOnClickListener(this);
		view.findViewById(R.id.enterLabel).setOnClickListener(this);

		// The e-mail of the refused sign-in, when there was one.
		Bundle args = getArguments();
		if (args != null && args.containsKey("auth_email")) {
			mEmail = args.getString("auth_email");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.writeBtn:
				String text = "\n\n---\n" + getString(R.string.app_name) + "\n"
						+ getString(R.string.auth_support_mail_text, mEmail != null ? mEmail : "",
						Const.getDeviceInfo(), Utils.getUniqueDeviceID(getActivity()));
				Utils.share(getActivity(), getString(R.string.share_label),
						"support@service.example", getString(R.string.auth_support_mail_subject), text);
				break;
			case R.id.enterLabel:
				AuthActivity activity = (AuthActivity) getActivity();
				activity.startFragment(AuthActivity.EAuthFragments.ENTER, activity.getBundle("auth_email", mEmail));
				break;
			default: ;
		}
	}
}
