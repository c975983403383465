/*
 * Asks before leaving, built on AllertDialogFragment, whose builder() gives the title (the app
 * name when it is null) and the message; Yes finishes the hosting activity.
 */
package com.obvario.tools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvario.ehr2_demo.ehr_demo.R;

/**
 * Asks whether to leave the app: Yes finishes the activity, No stays.
 */
public class ExitDialogFragment extends AllertDialogFragment {

	public static ExitDialogFragment newInstance(String title, String text) {
		// withText stores the title and text under the keys that builder() reads back.
		return withText(new ExitDialogFragment(), title, text);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return builder()
				.setPositiveButton(R.string.label_positive_button_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getActivity().finish();
							}
						})
				.setNegativeButton(R.string.label_negative_button_no, null).create();
	}
}
