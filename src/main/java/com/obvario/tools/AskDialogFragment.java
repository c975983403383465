/*
 * A yes/no confirmation whose answer is forwarded to MainActivity's static methods. newInstance
 * packs the message, a target position and the caller kind (FROM_CATEGORY or FROM_TAB) into the
 * arguments, and substitutes a default title when none is given. Yes re-enables main polling and
 * moves to the requested position. No passes -1 to the same method and cancels the dialog.
 */
package com.obvario.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;

/**
 * <h1>Ask Dialog Fragment</h1>
 */
public class AskDialogFragment extends DialogFragment {

	private String TAG = "AskDialogFragment";

	/**
	 * Values for the callFrom argument. Any other value makes both buttons skip the navigation
	 * step.
	 */
	public static int FROM_CATEGORY = 0;
	public static int FROM_TAB = 1;

	public static AskDialogFragment newInstance(int callFrom, String title, String text, int newPosition) {
		AskDialogFragment frag = new AskDialogFragment();
		Bundle args = new Bundle();

		if (title == null)
			args.putString("title", "ACS e-Health Record Management Demo");
		else
			args.putString("title", title);

		frag.setCancelable(false);
		args.putString("text", text);
		args.putInt("position", newPosition);
		args.putInt("callFrom", callFrom);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String text = getArguments().getString("text");
		String title = getArguments().getString("title");
		final int position = getArguments().getInt("position");
		final int callFrom = getArguments().getInt("callFrom");

		return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(text)
				.setPositiveButton(MainActivity.mainContext.getString(R.string.label_positive_button_yes), new DialogInterface.OnClickListener() {
					public void onClick(
							@SuppressWarnings("unused") DialogInterface dialog,
							@SuppressWarnings("unused") int id) {

						// Polling is re-enabled only on Yes, before navigating.
						MainActivity.stopMainPolling = false;
						if (callFrom == FROM_CATEGORY)
							MainActivity.refreshRightFragment(position, false);
						else if (callFrom == FROM_TAB) {
							MainActivity.setSelectedTab(position);
							// The tab is selected and then recorded as current; the No branch
							// leaves currentTab unchanged.
							MainActivity.currentTab = position;
						}
					}
				}).setNegativeButton(MainActivity.mainContext.getString(R.string.label_negative_button_no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							DialogInterface dialog,
							@SuppressWarnings("unused") int which) {

						if (callFrom == FROM_CATEGORY)
							MainActivity.refreshRightFragment(-1, false);
						else if (callFrom == FROM_TAB) {
							MainActivity.setSelectedTab(-1);
						}

						dialog.cancel();

					}
				})
				.create();
	}

}
