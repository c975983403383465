/*
 * Shows the about box. newInstance keeps the title in the fragment's arguments, and onCreateDialog
 * reads it back to head about_layout with a single OK button.
 */
package com.obvario.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obvario.ehr2_demo.ehr_demo.R;

/**
 * The about box: about_layout under the given title.
 */
public class AboutDialogFragment extends DialogFragment {

	/**
	 * Arguments, unlike plain fields, are kept by the fragment manager when the dialog is
	 * recreated, so the title survives a rotation.
	 */
	public static AboutDialogFragment newInstance(String title) {
		AboutDialogFragment frag = new AboutDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setView(getActivity().getLayoutInflater().inflate(R.layout.about_layout, null))
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
