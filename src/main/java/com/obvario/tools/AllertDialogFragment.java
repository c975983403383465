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
		return withText(new AllertDialogFragment(), title, text);
	}

	static <T extends DialogFragment> T withText(T frag, String title, String text) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("text", text);
		frag.setArguments(args);
		return frag;
	}

	/** The title and message; a null title falls back to the application title. */
	AlertDialog.Builder builder() {
		String title = getArguments().getString("title");
		return new AlertDialog.Builder(getActivity())
				.setTitle(title == null ? getString(R.string.app_name) : title)
				.setMessage(getArguments().getString("text"));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return builder().setPositiveButton(android.R.string.ok, null).create();
	}
}
