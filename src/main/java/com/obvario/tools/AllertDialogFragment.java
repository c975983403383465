package com.obvario.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obvario.ehr2_demo.ehr_demo.R;

/**
 * A message with one button that closes it.
 */
public class AllertDialogFragment extends DialogFragment {

	public static AllertDialogFragment newInstance(String title, String text) {
		AllertDialogFragment frag = new AllertDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("text", text);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null title falls back to the application title.
		String title = getArguments().getString("title");
		if (title == null)
			title = getString(R.string.app_name);

		return new AlertDialog.Builder(getActivity()).setTitle(title)
				.setMessage(getArguments().getString("text"))
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
