package com.obvario.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvario.ehr2_demo.ehr_demo.R;

/**
 * Asks whether to leave the app: Yes finishes the activity, No stays.
 */
public class ExitDialogFragment extends DialogFragment {

	public static ExitDialogFragment newInstance(String title, String text) {
		ExitDialogFragment frag = new ExitDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("text", text);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		if (title == null)
			title = getString(R.string.app_name);

		return new AlertDialog.Builder(getActivity()).setTitle(title)
				.setMessage(getArguments().getString("text"))
				.setPositiveButton(R.string.label_positive_button_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getActivity().finish();
							}
						})
				.setNegativeButton(R.string.label_negative_button_no, null).create();
	}
}
