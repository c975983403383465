/*
 * A non-cancellable login dialog that collects a user name and a password. newInstance puts the
 * title in the arguments but keeps the caller's authenticate listener in a static field, so the
 * most recent call decides the listener for every dialog built afterwards. validateLogin checks
 * the two fields against a fixed user name and password and records the outcome in
 * DoctorSetupActivity.isDoctorAuthentic. It dismisses the dialog only on success.
 */
package com.obvario.tools;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.doctorsetup.DoctorSetupActivity;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;

/**
 * <h1>Admin Dialog Fragment</h1>
 */
public class AdminDialogFragment extends DialogFragment {

	private static String TAG = "ACS_Template";

	/**
	 * Static so the caller's authenticate listener can read the fields. They are rebound each time
	 * onCreateDialog runs and cleared when the dialog's views are destroyed.
	 */
	public static EditText editTextUserName;
	public static EditText editTextPassword;

	private TextView textViewStatusMsg;

	private static OnClickListener buttonAuthenticateListener;

	public static AdminDialogFragment newInstance(OnClickListener listener, String title) {
		AdminDialogFragment frag = new AdminDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		// The fragment and its dialog are both made non-cancellable, so the back key and outside
		// taps do nothing. Only Cancel or a successful check closes it.
		frag.setCancelable(false);
		buttonAuthenticateListener = listener;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String title = getArguments().getString("title");

		Dialog login = new Dialog(getActivity());
		login.setContentView(R.layout.admin_dialog_layout);
		login.setTitle(title);
		login.setCancelable(false);

		editTextUserName = (EditText) login.findViewById(R.id.editTextUserName);
		textViewStatusMsg = (TextView) login.findViewById(R.id.textViewStatusMsg);
		editTextPassword = (EditText) login.findViewById(R.id.editTextPassword);

		Button buttonAuthenticate = (Button) login.findViewById(R.id.buttonAuthenticate);
		// The Authenticate button runs whatever listener was last passed to newInstance.
		buttonAuthenticate.setOnClickListener(buttonAuthenticateListener);

		Button buttonCancel = (Button) login.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View theAuthenticateView) {
				dismiss();
			}
		});

		return login;
	}

	/** The static fields would keep this dialog's views, and through them the activity, alive. */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		editTextUserName = null;
		editTextPassword = null;
	}

	/**
	 * <p>
	 * <h1>Validate user input.</h1>
	 * </p>
	 * 
	 */
	private void validateLogin() {
		String inputUserNameMessage = MainActivity.mainContext.getString(R.string.label_error_input_user_name);
		String inputPasswordMessage = MainActivity.mainContext.getString(R.string.label_error_input_password);

		String user = editTextUserName.getText().toString();
		String password = editTextPassword.getText().toString();

		// The checks stop at the first failure, in this order: empty user name, empty password,
		// wrong user name, wrong password. Each failure leaves the flag false. Empty fields get an
		// inline error, while wrong values open an alert instead.
		if (user.contentEquals("")) {
			editTextUserName.setError(inputUserNameMessage);
			DoctorSetupActivity.isDoctorAuthentic = false;
		} else if (password.contentEquals("")) {
			editTextPassword.setError(inputPasswordMessage);
			DoctorSetupActivity.isDoctorAuthentic = false;
		} else if (!user.contentEquals("admin")) {
			showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_error_invalid_username_password));
			DoctorSetupActivity.isDoctorAuthentic = false;
		} else if (!password.contentEquals("system")) {
			showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_error_invalid_username_password));
			DoctorSetupActivity.isDoctorAuthentic = false;
		} else {

			// Only a matching user name and password set the flag true and close the dialog.
			Toast.makeText(getActivity(), MainActivity.mainContext.getString(R.string.label_administrator_verified), Toast.LENGTH_LONG).show();
			DoctorSetupActivity.isDoctorAuthentic = true;
			dismiss();
		}

	}

	public void showAlertDialog(String title, String text) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Each alert is shown through a new transaction tagged "AdminDialog".
		AllertDialogFragment.newInstance(title, text).show(ft, "AdminDialog");
	}
}
