package com.obvario.tools;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * <h1>Date Picker Dialog Fragment</h1>
 */
public class DatePickerDialogFragment extends DialogFragment {

	/**
	 * The listener is static, not in the arguments. The latest newInstance call applies to every
	 * dialog built afterwards. The date is in the arguments, so a dialog restored after the
	 * process was killed still has it.
	 */
	private static OnDateSetListener mlistener;

	public static DatePickerDialogFragment newInstance(OnDateSetListener onDateSetListener, String formatedDate) {
		DatePickerDialogFragment frag = new DatePickerDialogFragment();
		Bundle args = new Bundle();

		mlistener = onDateSetListener;
		args.putString("date", formatedDate);

		frag.setArguments(args);
		frag.setCancelable(false);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);

		// Date is expected as MM/dd/yyyy
		String dateSet = getArguments().getString("date");
		if (!dateSet.contentEquals("")) {
			String[] dateArray = dateSet.split("/");
			mYear = Integer.parseInt(dateArray[2]);
			mMonth = Integer.parseInt(dateArray[0]) - 1;
			mDay = Integer.parseInt(dateArray[1]);
		}

		return new DatePickerDialog(getActivity(), mlistener, mYear, mMonth, mDay);
	}

}
