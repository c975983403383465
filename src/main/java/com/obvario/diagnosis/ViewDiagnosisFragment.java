/*
 * Hosts the diagnosis screen for the current patient card. onCreateView inflates
 * diagnosis_table_layout in a grey frame, and onActivityCreated looks up the title and name fields
 * and hides the soft keyboard. Each onResume builds a fresh DiagnosisListFragment for the card
 * serial held in MainActivity.detPatientCard. Both displayDiagnosisList and onPause find the child
 * list by the tag DiagnosisListFrag, so a resume replaces any list still present rather than
 * stacking a second one in linearLayoutFrag.
 */
package com.obvario.diagnosis;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvario.ehr2_demo.FragLayoutParams;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;

public class ViewDiagnosisFragment extends Fragment 
{
	private static String TAG = "ACS_Template";

	private View mView;
	private EditText editTextFirstName;
	private EditText editTextLastName;

	private TextView textViewFragmentTitle;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		MainActivity.stopMainPolling = false;

		editTextFirstName = (EditText) getActivity().findViewById(
				R.id.editTextFirstName);
		editTextLastName = (EditText) getActivity().findViewById(
				R.id.editTextLastName);
		textViewFragmentTitle = (TextView) getActivity().findViewById(
				R.id.textViewFragmentTitle);

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses mView's window token, so this depends on onCreateView having run first; the
		// fragment lifecycle calls that before onActivityCreated.
		imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * The list is added on each resume, because onPause takes it out. It needs
	 * textViewFragmentTitle, which onActivityCreated has looked up by then.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		displayDiagnosisList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		FragLayoutParams lParams = new FragLayoutParams(getResources());
		mView = new View(getActivity());

		Drawable drawable = getResources().getDrawable(R.drawable.picture_frame_default_grey);

		mView = inflater.inflate(R.layout.diagnosis_table_layout, null);

		mView.setBackgroundDrawable(drawable);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, lParams.mWeight);
		params.setMargins(lParams.marginLeft, lParams.marginTop,lParams.marginRight, lParams.marginBottom);
		mView.setLayoutParams(params);

		return mView;
	}// end of onCreateView

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}

	 
	private void displayDiagnosisList() 
	{
		// Reads the selected patient's card from static state in MainActivity. The serial is what
		// DiagnosisListFragment passes to getAllDiagnosisList to fetch its rows.
		String cardSerial = MainActivity.detPatientCard.mCardInfo.cardSerialNo; // getting CardSerial
		// The closing parenthesis is added here after the full name; it is not taken from the
		// string resource.
		textViewFragmentTitle.setText(getString(R.string.label_diagnosis_for) + MainActivity.detPatientCard.mName.getFullName() + ")");

		DiagnosisListFragment listFrag = new DiagnosisListFragment();

		Bundle bd1 = new Bundle(1);
		// The key must match the one DiagnosisListFragment.onCreate reads with
		// getString("CardSerial"). With a different key, getString would return null and the list
		// would be queried with a null serial.
		bd1.putString("CardSerial", cardSerial);

		listFrag.setRetainInstance(true);
		// Arguments are set before the fragment is added, because setArguments throws once a
		// fragment is active.
		listFrag.setArguments(bd1);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// drop a list fragment left over from before
		Fragment prevFrag = fm.findFragmentByTag("DiagnosisListFrag");
		// The remove and the add share one transaction, so the old list is replaced by the new one
		// in a single commit.
		if (prevFrag != null) {
			ft.remove(prevFrag);
		}

		ft.add(R.id.linearLayoutFrag, listFrag, "DiagnosisListFrag");
		ft.commit();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Each pause takes the list out. It is added again by displayDiagnosisList, which runs
		// from onResume.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// remove the list fragment if it is there
		Fragment prevFrag = fm.findFragmentByTag("DiagnosisListFrag");
		if (prevFrag != null) 
		{
			ft.remove(prevFrag);
			// This commits only when a list was found, so a pause with nothing to remove leaves
			// the transaction unused.
			ft.commit();
		}
		
	}

}
